/*
 * Prices and price changes nested under two string keys, with quote time and staleness; the
 * provider defaults to coingecko.
 */
package app.ralnotor.wallet.beta

import java.math.BigDecimal

internal data class MarketSnapshot(
    val prices: Map<String, Map<String, BigDecimal>>,
    val changes: Map<String, Map<String, BigDecimal>>,
    val asOf: Long,
    val stale: Boolean,
    val provider: String = "coingecko",
    val asOfKind: String = "provider_quote_time",
)
