/*
 * Builds a one-hour price snapshot for one currency from a JSON response. parse checks that the
 * provider, currency and timestamp match what was requested. Then, for each TronAsset, it reads a
 * decimal-string price and its as_of second, requiring a price in (0, 1e9] and an as_of within the
 * hour up to the quote time. Failed require checks throw IllegalArgumentException, and stored
 * times are in milliseconds.
 */
package app.ralnotor.wallet.beta

import java.math.BigDecimal
import org.json.JSONObject

/** One whole-hour price snapshot for every supported asset in one wallet currency. */
internal data class HistoricalQuote(
    val currency: String,
    val at: Long,
    val prices: Map<TronAsset, BigDecimal>,
    val asOf: Map<TronAsset, Long>,
    val provider: String = "coingecko",
) {
    companion object {
        fun parse(json: JSONObject, currency: String, hour: Long): HistoricalQuote {
            val provider = json.get("provider")
            require(provider is String)
            historicalProviderName(provider)
            // Whole hours from 2018-01-01 UTC on, small enough to convert to milliseconds.
            require(
                hour in 1514764800L..Long.MAX_VALUE / 1000 &&
                    hour % 3600 == 0L,
            )
            require(currency in walletCurrencies && json.get("currency") == currency)
            require(historicalSecond(json.get("at")) == hour)
            val entries = TronAsset.entries.map {
                val row = json.getJSONObject("prices").getJSONObject(it.name)
                val value = row.get("value")
                require(value is String)
                // Only plain digits with an optional fraction pass, so signs, exponents and
                // leading dots are refused before toBigDecimal.
                require(value.length <= 128 && Regex("[0-9]+(?:\\.[0-9]+)?").matches(value))
                val price = value.toBigDecimal()
                require(price > BigDecimal.ZERO && price <= BigDecimal("1000000000"))
                val asOf = historicalSecond(row.get("as_of"))
                // For hour 7200, as_of may be anything from 3600 through 7200 inclusive.
                require(
                    asOf in (hour - 3600)..hour,
                )
                Triple(it, price, asOf * 1000)
            }
            return HistoricalQuote(
                currency = currency,
                at = hour * 1000,
                prices = entries.associate { it.first to it.second },
                asOf = entries.associate { it.first to it.third },
                provider = provider,
            )
        }
    }
}
