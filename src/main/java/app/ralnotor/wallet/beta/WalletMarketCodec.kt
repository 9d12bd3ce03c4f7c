/*
 * Converts market price snapshots between JSON and MarketSnapshot. decode checks the input
 * strictly and throws on any violation. It requires exactly one TRX and one USDT asset, with
 * decimal values per currency, a bounded ISO-8601 timestamp and a known pairing of provider and
 * timestamp kind. encode writes the same field layout, with decimals as plain strings.
 */
package app.ralnotor.wallet.beta

import java.math.BigDecimal
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal object WalletMarketCodec {
    fun decode(root: JSONObject, now: Long = System.currentTimeMillis()): MarketSnapshot {
        val prices = mutableMapOf<String, Map<String, BigDecimal>>()
        val changes = mutableMapOf<String, Map<String, BigDecimal>>()
        val assets = root.getJSONArray("assets")
        // Together with the ticker check below, exactly two entries means one TRX and one USDT.
        require(assets.length() == 2)
        for (index in 0 until assets.length()) {
            val asset = assets.getJSONObject(index)
            val ticker = asset.getString("ticker")
            // A repeated ticker is rejected because its key is already in prices.
            require(ticker in setOf("TRX", "USDT") && ticker !in prices)
            prices[ticker] = decodeValues(asset, "prices", positive = true)
            changes[ticker] = decodeValues(asset, "changes24h", positive = false)
        }
        val asOf = Instant.parse(root.getString("asOf")).toEpochMilli()
        // A timestamp more than 300,000 ms (five minutes) ahead of now is rejected, as is a
        // non-positive one.
        require(asOf > 0 && asOf <= now + 5 * 60_000)
        // When both fields are absent, the defaults form the accepted coingecko pair. Any other
        // pairing of provider and kind fails the require below.
        val provider = root.optString("provider", "coingecko")
        val kind = root.optString("asOfKind", "provider_quote_time")
        require(
            provider == "coingecko" && kind == "provider_quote_time" ||
                provider == "livecoinwatch" && kind == "provider_response_date",
        )
        return MarketSnapshot(
            prices,
            changes,
            asOf,
            root.getBoolean("stale") || now - asOf > 120_000,
            provider,
            kind,
        )
    }

    // Prices must list every currency and be positive; changes may omit currencies.
    private fun decodeValues(
        asset: JSONObject,
        key: String,
        positive: Boolean,
    ): Map<String, BigDecimal> {
        val values = mutableMapOf<String, BigDecimal>()
        val source = asset.getJSONObject(key)
        for (currency in listOf("USD", "EUR", "BRL", "TRY", "THB")) {
            // For changes, a missing currency is skipped. For prices, getString throws
            // JSONException on a missing currency.
            if (!source.has(currency) && !positive) continue
            val raw = source.getString(currency)
            // Caps the input length before BigDecimal parses it.
            require(raw.length <= 100)
            val decimal = BigDecimal(raw)
            // For example, "0.5" (precision 1, scale 1) passes, while "1E+20" has scale -20 and
            // fails. Changes may be zero or negative.
            require(
                decimal.precision() <= 80 &&
                    decimal.scale() in -18..36 &&
                    (!positive || decimal.signum() > 0),
            )
            values[currency] = decimal
        }
        return values
    }

    /**
     * A ticker absent from the snapshot is still written, with empty prices and changes objects.
     */
    fun encode(snapshot: MarketSnapshot): JSONObject = JSONObject()
        .put("asOf", Instant.ofEpochMilli(snapshot.asOf).toString())
        .put("provider", snapshot.provider)
        .put("asOfKind", snapshot.asOfKind)
        .put("stale", snapshot.stale)
        .put(
            "assets",
            JSONArray().also { assets ->
                listOf("TRX", "USDT").forEach { ticker ->
                    assets.put(
                        JSONObject()
                            .put("ticker", ticker)
                            .put(
                                "prices",
                                JSONObject(
                                    snapshot.prices[ticker].orEmpty().mapValues { it.value.toPlainString() },
                                ),
                            )
                            .put(
                                "changes24h",
                                JSONObject(
                                    snapshot.changes[ticker].orEmpty().mapValues { it.value.toPlainString() },
                                ),
                            ),
                    )
                }
            },
        )
}
