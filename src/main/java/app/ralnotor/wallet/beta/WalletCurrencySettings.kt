/*
 * Lists the display currencies as radio rows and reports a tapped code through onSelect; it keeps
 * no selection itself, so the radio moves only when the caller passes the new code back as
 * currency.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Insertion order fixes the row order as USD, EUR, BRL, TRY, THB, and each code maps to its name
 * string.
 */
val walletCurrencies = linkedMapOf(
    "USD" to R.string.us_dollar_ebec4,
    "EUR" to R.string.euro_77121,
    "BRL" to R.string.brazilian_real_7063c,
    "TRY" to R.string.turkish_lira_0a1ab,
    "THB" to R.string.thai_baht_3ae3c
)

@Composable
fun WalletCurrencySettings(currency: String, onSelect: (String) -> Unit) {
    ScreenTitle(stringResource(R.string.display_currency_872f5), stringResource(R.string.used_for_balances_transfers_and_fees_3aa88))

    WalletCard {
        // The row and its radio both call onSelect with the same code, so a tap on either one
        // selects that currency.
        walletCurrencies.forEach { (code, nameRes) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(code) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A currency that is not in walletCurrencies leaves every radio unselected.
                RadioButton(selected = currency == code, onClick = { onSelect(code) })
                Column(horizontalAlignment = Alignment.Start) {
                    Text(code, color = deepNavy)
                    Detail(stringResource(nameRes))
                }
            }
        }
    }

    Detail(stringResource(R.string.past_transfers_use_historical_rates_crypto_be640))
}
