/*
 * Renders the fiat valuation part of a wallet activity entry, choosing between a waiting note, a
 * loading or error state with retry, and a full valuation breakdown. The breakdown shows the
 * amount transferred or received. For outgoing transfers it adds the network fee in TRX with its
 * fiat value, plus a total. A historical-rate time and source line close the block.
 * LocalValuationNetwork supplies a factory for the network used to get valuations, which by
 * default builds a new WalletNetwork.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The default lambda creates a fresh WalletNetwork on each call; as a static local, providing a
 * different factory recomposes all content under the provider.
 */
val LocalValuationNetwork: ProvidableCompositionLocal<() -> WalletTransferNetwork> =
    staticCompositionLocalOf { { WalletNetwork() } }

@Composable
fun ActivityFiatDetails(
    item: ActivityItem,
    value: ActivityValuation?,
    error: WalletText?,
    currency: String,
    retry: () -> Unit,
) {
    // The fiat value is only shown once the transfer has reached a final state.
    if (item.status !in setOf("confirmed_success", "confirmed_failed", "expired_unconfirmed")) {
        Detail(stringResource(R.string.final_fiat_value_after_confirmation_fc167))
        return
    }
    // While no valuation exists, an error replaces the loading text and adds a retry button, so
    // retry is offered only after a failure.
    if (value == null) {
        Detail(
            error?.localized() ?: stringResource(R.string.loading_historical_value_dfcf2)
        )
        if (error != null) TextButton(onClick = retry) { Text(stringResource(R.string.retry_value_64026)) }
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Detail(
                stringResource(if (value.outgoing) R.string.transferred_74c52 else R.string.received_3a2c9)
            )
            // If fiatValueText returns null, orEmpty leaves the amount cell blank.
            Text(fiatValueText(value.amount, currency).orEmpty(), color = deepNavy)
        }
        if (value.outgoing) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Detail(stringResource(R.string.network_fee_8173b))
                Column(horizontalAlignment = Alignment.End) {
                    // A null feeSun shows the not-available text, and the fiat fee line below is
                    // skipped whenever fee is null.
                    Text(
                        value.feeSun?.let { "${tokenAmount(it)} TRX" }
                            ?: stringResource(R.string.not_available_yet_ecb4c),
                        color = deepNavy,
                    )
                    value.fee?.let {
                        Detail(fiatValueText(it, currency).orEmpty())
                    }
                }
            }
            HorizontalDivider()
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    stringResource(R.string.total_spent_ce5ca),
                    color = deepNavy,
                    fontWeight = FontWeight.SemiBold,
                )
                // The not-available text appears both when total is null and when fiatValueText
                // returns null for it.
                Text(
                    value.total?.let { fiatValueText(it, currency) }
                        ?: stringResource(R.string.not_available_yet_ecb4c),
                    color = navy,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp,
                )
            }
        }
        // Both this line and the source line below depend only on quoteTime, so a valuation
        // without it shows neither, even with a provider set.
        value.quoteTime?.let {
            Detail(stringResource(R.string.historical_rate_3545e, timeLabel(it)))
        }
        if (value.quoteTime != null) {
            Detail(
                stringResource(
                    R.string.approximate_value_historical_source,
                    historicalProviderName(value.quoteProvider)
                )
            )
        }
    }
    // Only the breakdown case reaches this spacer; the early returns above skip it.
    Spacer(Modifier.height(4.dp))
}
