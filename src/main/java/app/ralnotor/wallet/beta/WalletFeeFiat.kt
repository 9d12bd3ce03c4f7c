/*
 * Turns a fee in sun into a short fiat label and shows it in Compose with a rate note. feeFiatText
 * scales sun to TRX and multiplies by the price, and fiatValueText adds the symbol and rounds.
 * WalletFeeFiat takes the TRX price for the currency from the market snapshot and rechecks
 * staleness on a 30-second clock.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

/**
 * Example: 1,500,000 sun at a price of 0.12 gives 1.5 × 0.12 = 0.18.
 */
fun feeFiatText(sun: BigInteger, price: BigDecimal?, currency: String): String? {
    // A negative fee or a missing or non-positive price gives null, which the composable shows as
    // the rate-unavailable text.
    if (sun.signum() < 0 || price == null || price.signum() <= 0) return null
    // 1 TRX = 1,000,000 sun
    return fiatValueText(BigDecimal(sun).movePointLeft(6).multiply(price), currency)
}

fun fiatValueText(value: BigDecimal, currency: String): String? {
    // An unlisted currency code returns null here, so no label is produced.
    val symbol =
        when (currency) {
            "BRL" -> "R$"
            "EUR" -> "€"
            "THB" -> "฿"
            "TRY" -> "₺"
            "USD" -> "$"
            else -> return null
        }
    if (value.signum() < 0) return null
    // Example: 0.004 gives "< $0.01 USD", while zero skips this and shows "≈ $0.00 USD".
    if (value.signum() > 0 && value < BigDecimal("0.01")) return "< ${symbol}0.01 $currency"
    // HALF_UP turns 2.345 into "≈ $2.35 USD".
    return "≈ $symbol${value.setScale(2, RoundingMode.HALF_UP).toPlainString()} $currency"
}

@Composable
internal fun WalletFeeFiat(
    sun: BigInteger,
    market: ReadValue<MarketSnapshot>,
    currency: String,
    modifier: Modifier = Modifier,
    alignEnd: Boolean = false,
    currentRate: Boolean = false,
) {
    // With no snapshot, text is null and stale stays false.
    val snapshot = market.value
    val text = feeFiatText(sun, snapshot?.prices?.get("TRX")?.get(currency), currency)
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Refresh the clock periodically so the staleness check re-evaluates
    LaunchedEffect(snapshot?.asOf) {
        // Keyed on asOf, so the loop restarts when a new snapshot arrives.
        while (true) {
            delay(30_000L)
            now.longValue = System.currentTimeMillis()
        }
    }
    // A rate older than two minutes counts as stale
    val stale =
        snapshot != null &&
            (snapshot.stale || market.error != null || now.longValue - snapshot.asOf > 120_000L)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (alignEnd) Alignment.End else Alignment.Start,
    ) {
        Text(
            text = text ?: stringResource(R.string.rate_unavailable_862d1, currency),
            color = muted,
            fontSize = 12.sp,
        )
        when {
            // The stale note wins over the current-rate note, and stale being true guarantees the
            // snapshot is not null.
            text != null && stale ->
                Detail(stringResource(R.string.last_known_rate_c7682, timeLabel(requireNotNull(snapshot).asOf)))
            text != null && currentRate ->
                Detail(stringResource(R.string.at_current_rate_9bb8f))
        }
    }
}
