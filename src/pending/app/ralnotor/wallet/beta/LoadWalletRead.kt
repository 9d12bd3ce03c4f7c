package app.ralnotor.wallet.beta

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wraps read on the receiver as a no-argument function. The receiver must be a WalletRateCache or
 * invoke throws ClassCastException.
 */
internal class LoadWalletRead(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    WalletRateCache::class.java,
    "read",
    "read()Lapp/ralnotor/wallet/beta/MarketSnapshot;",
    0
), Function0<MarketSnapshot?> {
    override fun invoke(): MarketSnapshot? {
        return (this.receiver as WalletRateCache).read()
    }
}
