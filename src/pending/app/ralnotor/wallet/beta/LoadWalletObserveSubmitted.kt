package app.ralnotor.wallet.beta

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards the submitted list to observeSubmitted. The receiver must be a WalletNotifications, and
 * this is checked only on invoke.
 */
internal class LoadWalletObserveSubmitted(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    WalletNotifications::class.java,
    "observeSubmitted",
    "observeSubmitted(Ljava/util/List;)V",
    0
), Function1<List<SubmittedTransfer>, Unit> {
    override fun invoke(p0: List<SubmittedTransfer>) {
        (this.receiver as WalletNotifications).observeSubmitted(p0)
    }
}
