package app.ralnotor.wallet.beta

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Passes the snapshot to save on the receiver. A receiver that is not a WalletRateCache fails only
 * when invoked.
 */
internal class LoadWalletSave(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    WalletRateCache::class.java,
    "save",
    "save(Lapp/ralnotor/wallet/beta/MarketSnapshot;)V",
    0
), Function1<MarketSnapshot, Unit> {
    override fun invoke(p0: MarketSnapshot) {
        (this.receiver as WalletRateCache).save(p0)
    }
}
