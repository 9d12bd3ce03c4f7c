package app.ralnotor.wallet.beta

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Runs beforeScreenChange on the receiver. The cast to WalletScreenCaptureGuard happens at each
 * invoke, not at construction.
 */
internal class LoadWalletBeforeScreenChange(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    WalletScreenCaptureGuard::class.java,
    "beforeScreenChange",
    "beforeScreenChange()V",
    0
), Function0<Unit> {
    override fun invoke() {
        (this.receiver as WalletScreenCaptureGuard).beforeScreenChange()
    }
}
