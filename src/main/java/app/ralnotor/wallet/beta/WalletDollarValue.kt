/*
 * Turns a typed send amount into a fiat value text and shows it. When the rate may be out of date,
 * it also shows a last-known-rate note. sendFiatText checks the amount string, scales it to whole
 * units at six decimal places and passes those units with the price to feeFiatText.
 * SendDollarValue looks up the price for the asset and currency in the market snapshot. A
 * 30-second ticker makes the age check run again even when no new data arrives.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import java.math.BigDecimal

import kotlinx.coroutines.delay

internal fun sendDollarText(input: String, price: BigDecimal?): String? = sendFiatText(input, price, "USD")

internal fun sendFiatText(input: String, price: BigDecimal?, currency: String): String? {
    // A missing, zero or negative price yields null, which the composable shows as the
    // rate-unavailable text.
    if (price == null || price <= BigDecimal.ZERO) {
        return null
    }
    // A trailing dot is dropped so half-typed input like "12." is valued as 12, and empty input
    // counts as 0.
    val normalized = input.removeSuffix(".").ifEmpty { "0" }
    // Accepts up to 13 integer digits with no leading zero and 1 to 6 fraction digits; for example
    // "01" and "1.1234567" both return null.
    if (!normalized.matches(Regex("(?:0|[1-9][0-9]{0,12})(?:\\.[0-9]{1,6})?"))) {
        return null
    }
    // Example: "12.5" becomes 12500000 units. The exact conversion cannot fail because the pattern
    // limits the fraction to six digits.
    val units = BigDecimal(normalized).movePointRight(6).toBigIntegerExact()
    return feeFiatText(units, price, currency)
}

@Composable
internal fun SendDollarValue(
    amount: String,
    asset: TronAsset,
    market: ReadValue<MarketSnapshot>,
    currency: String = "USD",
) {
    val snapshot = market.value
    val value = sendFiatText(amount, snapshot?.prices?.get(asset.name)?.get(currency), currency)
    // stale approximate values keep their timestamp visible; failed refresh never clears them
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on asOf, so the ticker restarts whenever a snapshot with a new timestamp arrives.
    LaunchedEffect(snapshot?.asOf) {
        while (true) {
            delay(30_000L)
            now.longValue = System.currentTimeMillis()
        }
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            value ?: stringResource(R.string.rate_unavailable_862d1, currency),
            color = if (value == null) Muted else Navy,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
        // The note appears only while a value is shown. It needs the snapshot to be marked stale,
        // the last refresh to have failed, or the rate to be over 120 s old; for example, a rate
        // from 150 s ago shows the note.
        if (snapshot != null && value != null && (snapshot.stale || market.error != null || now.longValue - snapshot.asOf > 120_000L)) {
            Detail(
                stringResource(R.string.last_known_rate_00d8b, timeLabel(snapshot.asOf)),
            )
        }
    }
}
