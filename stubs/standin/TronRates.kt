// Stand-in for the wallet's servers: current rates and hourly historical quotes, computed from the
// invented hourly data in tron-rates.csv (stand-in data, not market data). Not the real service.
package standin

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal object TronRates {
    val currencies = listOf("USD", "EUR", "BRL", "TRY", "THB")
    private const val HOUR_MS = 3_600_000L

    /** Per row: TRX and USDT in USD, then units of each currency per USD. */
    private val rows: List<Map<String, BigDecimal>> by lazy {
        val lines = TronRates::class.java.getResourceAsStream("/standin/tron-rates.csv")!!
            .bufferedReader().readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        val header = lines.first().split(",")
        lines.drop(1).map { line -> header.zip(line.split(",").map { BigDecimal(it) }).toMap() }
    }

    /** The price of asset in currency during the epoch hour; the data file repeats in a loop. */
    private fun price(asset: String, currency: String, epochHour: Long): BigDecimal {
        val row = rows[Math.floorMod(epochHour, rows.size)]
        val usd = row.getValue(if (asset == "TRX") "trx_usd" else "usdt_usd")
        val perUsd = if (currency == "USD") BigDecimal.ONE else row.getValue("${currency.lowercase()}_per_usd")
        return (usd * perUsd).setScale(6, RoundingMode.HALF_EVEN).stripTrailingZeros()
    }

    /** GET /rates: the quote of the current hour, with the change against the same hour a day before. */
    fun snapshot(now: Long): JSONObject {
        val hour = now / HOUR_MS
        val assets = JSONArray()
        for (asset in listOf("TRX", "USDT")) {
            val prices = JSONObject()
            val changes = JSONObject()
            for (currency in currencies) {
                val current = price(asset, currency, hour)
                val before = price(asset, currency, hour - 24)
                prices.put(currency, current.toPlainString())
                changes.put(currency, ((current - before) * BigDecimal(100)).divide(before, 2, RoundingMode.HALF_EVEN).toPlainString())
            }
            assets.put(JSONObject().put("ticker", asset).put("prices", prices).put("changes24h", changes))
        }
        return JSONObject().put("assets", assets).put("asOf", Instant.ofEpochSecond(now / 1000).toString())
            .put("stale", false).put("provider", "coingecko").put("asOfKind", "provider_quote_time")
    }

    /** GET /history/{currency}/{hour}: the hourly quote starting at hourSeconds, or null if there is none. */
    fun quote(currency: String, hourSeconds: Long, now: Long): JSONObject? {
        if (currency !in currencies || hourSeconds % 3600 != 0L || hourSeconds < 1_514_764_800L ||
            hourSeconds > now / 1000) return null
        val prices = JSONObject()
        for (asset in listOf("TRX", "USDT")) {
            prices.put(asset, JSONObject().put("value", price(asset, currency, hourSeconds / 3600).toPlainString()).put("as_of", hourSeconds))
        }
        return JSONObject().put("provider", "coingecko").put("currency", currency).put("at", hourSeconds).put("prices", prices)
    }
}
