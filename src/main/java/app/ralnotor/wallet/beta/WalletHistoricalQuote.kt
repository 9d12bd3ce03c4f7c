/*
 * Values a TRON transfer in a quote's currency for the activity list, using the quote's per-asset
 * prices, and supplies provider display names and a timestamp check that both reject unknown input
 * with IllegalArgumentException.
 */
package app.ralnotor.wallet.beta

import java.math.BigDecimal
import java.math.BigInteger

fun historicalProviderName(provider: String): String = when (provider) {
    "coingecko" -> "CoinGecko"
    "livecoinwatch" -> "Live Coin Watch"
    else -> throw IllegalArgumentException("Unsupported historical source")
}

internal fun historicalSecond(value: Any?): Long = when (value) {
    is Int -> value.toLong()
    is Long -> value
    else -> throw IllegalArgumentException("Invalid historical timestamp")
}

internal fun valueActivity(
    transfer: TronTransfer,
    owner: String,
    status: String,
    feeSun: BigInteger?,
    quote: HistoricalQuote,
): ActivityValuation {
    val confirmed = status == "confirmed_success"
    val outgoing = transfer.from == owner
    // Self-transfers and unconfirmed transfers carry no value.
    val amountMicros = if (confirmed && transfer.from != transfer.to) transfer.units else BigInteger.ZERO
    // Units are scaled by six decimals before pricing; getValue throws if the quote has no price
    // for the asset.
    val amount = BigDecimal(amountMicros, 6) * quote.prices.getValue(transfer.asset)
    val networkFee = if (outgoing && feeSun != null) BigDecimal(feeSun, 6) * quote.prices.getValue(TronAsset.TRX) else null
    // Only outgoing transfers carry a fee; an unknown fee leaves the outgoing total null, while
    // incoming totals equal the amount.
    val total = if (outgoing) networkFee?.let { it + amount } else amount
    return ActivityValuation(
        currency = quote.currency,
        amount = amount,
        fee = networkFee,
        total = total,
        feeSun = feeSun.takeIf { outgoing },
        quoteTime = quote.asOf.values.minOrNull(),
        transactionTime = transfer.timestamp,
        outgoing = outgoing,
        quoteProvider = quote.provider,
    )
}
