/*
 * Dismiss callback: drops the pending asset choice from the scan, then clears the UI state only if
 * it still holds that choice.
 */
package app.ralnotor.wallet.beta

import androidx.compose.runtime.MutableState

internal class SendScreenDismissChoice(
    private val scan: WalletQrDraftScan,
    private val pending: WalletQrAssetChoice,
    private val state: MutableState<WalletQrAssetChoice?>,
) : () -> Unit {
    override fun invoke() {
        scan.dismiss(pending)
        if (state.value === pending) {
            state.value = null
        }
    }
}
