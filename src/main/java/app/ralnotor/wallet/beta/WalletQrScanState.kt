/*
 * Snapshot of the send screen checked against a scan's ticket.
 */
package app.ralnotor.wallet.beta

data class WalletQrScanState(
    val draft: WalletSendDraft,
    val owner: String,
    val revision: Long,
    val asset: TronAsset,
    val attached: Boolean,
    val sendingBusy: Boolean,
)
