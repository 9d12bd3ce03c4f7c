/*
 * Renders the wallet language settings: a title, one radio row for each tag in
 * WalletLanguages.tags, then explanatory details. The host supplies all state and actions; the row
 * whose tag equals host.walletLanguage shows as selected, and picking a row hands its tag to
 * host.selectWalletLanguage.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.clickable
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
 * The empty tag, like any tag not listed here, falls to the else branch and gets the
 * device-language label.
 */
@Composable
fun walletLanguageName(tag: String): String = stringResource(
    when (tag) {
        "en" -> R.string.language_english
        "ru" -> R.string.language_russian
        else -> R.string.language_device
    },
)

@Composable
internal fun WalletLanguageSettings(host: WalletLanguageHost) {
    ScreenTitle(
        stringResource(R.string.language_title),
        stringResource(R.string.language_description),
    )
    WalletCard {
        WalletLanguages.tags.forEach { tag ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = host.languageChangeAllowed) {
                        host.selectWalletLanguage(tag)
                    }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = host.walletLanguage == tag,
                    onClick = { host.selectWalletLanguage(tag) },
                    enabled = host.languageChangeAllowed,
                )
                Text(walletLanguageName(tag), color = deepNavy)
            }
        }
    }
    // The wait message appears only while language changes are blocked.
    if (!host.languageChangeAllowed) {
        Detail(stringResource(R.string.language_wait))
    }
    // A notice is shown only when the host holds a non-null one.
    host.languageNotice?.let { Detail(it.localized()) }
    Detail(stringResource(R.string.language_fallback))
}
