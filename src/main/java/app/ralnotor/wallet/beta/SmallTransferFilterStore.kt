/*
 * Persists SmallTransferFilter in private preferences, storing thresholds as strings through
 * tokenAmount and parsing them back with smallTransferThreshold.
 */
package app.ralnotor.wallet.beta

import android.content.Context
import android.content.SharedPreferences

class SmallTransferFilterStore(context: Context) {
    val preferences: SharedPreferences = context.applicationContext.getSharedPreferences("wallet-small-transfers-v1", Context.MODE_PRIVATE)

    /**
     * A missing key or a null parse result falls back to that field's default.
     */
    fun read(): SmallTransferFilter {
        val defaults = SmallTransferFilter()
        return SmallTransferFilter(
            preferences.getBoolean("enabled", defaults.enabled),
            preferences.getString("trx", null)?.let(::smallTransferThreshold) ?: defaults.trx,
            preferences.getString("usdt", null)?.let(::smallTransferThreshold) ?: defaults.usdt
        )
    }

    /**
     * commit writes synchronously, and check throws IllegalStateException if it reports failure.
     */
    fun save(value: SmallTransferFilter) {
        check(preferences.edit()
            .putBoolean("enabled", value.enabled)
            .putString("trx", tokenAmount(value.trx))
            .putString("usdt", tokenAmount(value.usdt))
            .commit())
    }
}
