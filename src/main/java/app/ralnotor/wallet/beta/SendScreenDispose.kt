/*
 * Disposal hook for the send screen: marks it detached, then detaches the scan so later results
 * are ignored.
 */
package app.ralnotor.wallet.beta

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class SendScreenDispose(
    private val scan: WalletQrDraftScan,
    private val attached: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        attached.value = false
        scan.detach()
    }
}
