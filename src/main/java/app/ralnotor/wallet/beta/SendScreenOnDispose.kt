/*
 * Ends a Compose disposable effect by clearing the attached flag before detaching the QR draft
 * scan.
 */
package app.ralnotor.wallet.beta

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class SendScreenOnDispose(
    private val qrScan: WalletQrDraftScan,
    private val attached: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        attached.value = false
        qrScan.detach()
    }
}
