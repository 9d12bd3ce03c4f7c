/*
 * Outcomes of a scan step: apply a draft with an optional asset, ask for an asset, reject, or
 * ignore.
 */
package app.ralnotor.wallet.beta

sealed interface WalletQrScanResult {
    data class Apply(
        val draft: WalletSendDraft,
        val asset: TronAsset?,
    ) : WalletQrScanResult

    data class ChooseAsset(val choice: WalletQrAssetChoice) : WalletQrScanResult
    data object Invalid : WalletQrScanResult
    data object Ignored : WalletQrScanResult
}
