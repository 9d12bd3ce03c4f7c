/*
 * Loads the TrustWalletCore native library once; the volatile flag lets later calls skip the lock.
 */
package app.ralnotor.wallet.beta

object WalletCoreNative {
    @Volatile private var loaded = false

    fun ensureLoaded() {
        if (loaded) return
        synchronized(this) {
            if (!loaded) {
                System.loadLibrary("TrustWalletCore")
                // The flag is set only after a successful load, so a load that throws is tried
                // again on the next call.
                loaded = true
            }
        }
    }
}
