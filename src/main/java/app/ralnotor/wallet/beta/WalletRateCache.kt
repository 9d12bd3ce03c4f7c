/*
 * Caches one market snapshot as JSON in private SharedPreferences. save encodes it, checks its
 * size and decodes it again before an asynchronous apply. read returns it marked stale, or null
 * when it is absent, oversized, undecodable or too old. Any exception inside runCatching also
 * becomes null.
 */
package app.ralnotor.wallet.beta

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

internal class WalletRateCache(
    context: Context,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val preferences = context.applicationContext
        .getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)

    fun read(): MarketSnapshot? = runCatching {
        val encoded = preferences.getString(KEY_SNAPSHOT, null) ?: return null
        require(encoded.length <= MAX_SNAPSHOT_CHARACTERS)
        val snapshot = WalletMarketCodec.decode(JSONObject(encoded), now())
        // For example, an asOf 25 hours before now is more than 86,400,000 ms old, so it reads as
        // null.
        if (now() - snapshot.asOf > MAX_CACHE_AGE_MS) return null
        snapshot.copy(stale = true)
    }.getOrNull()

    fun save(snapshot: MarketSnapshot) {
        val encoded = WalletMarketCodec.encode(snapshot).toString()
        require(encoded.length <= MAX_SNAPSHOT_CHARACTERS)
        // Decoding validates the snapshot before it is stored.
        WalletMarketCodec.decode(JSONObject(encoded), now())
        preferences.edit().putString(KEY_SNAPSHOT, encoded).apply()
    }

    private companion object {
        const val STORE_NAME = "wallet-rates-v1"
        const val KEY_SNAPSHOT = "snapshot"
        const val MAX_SNAPSHOT_CHARACTERS = 64 * 1024
        const val MAX_CACHE_AGE_MS = 24L * 60L * 60L * 1000L
    }
}
