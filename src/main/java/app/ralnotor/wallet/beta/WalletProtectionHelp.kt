/*
 * Shows a card of device-protection guidance when there is something to say. It gathers the host's
 * status message, the host's notice and the caller's action notice, and resolves each against the
 * current resources. It shows them under a bold title, and screen readers announce the card
 * politely when it changes. When the host sets a settings target or an action notice is given, it
 * adds a button that asks the host to open protection settings.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun WalletProtectionHelp(
    host: Any,
    actionNotice: WalletText? = null,
) {
    // The host is typed as Any, so a host that does not implement WalletProtectionHost yields null
    // here; then only actionNotice can produce text and no button appears.
    val protection = host as? WalletProtectionHost
    val resources = LocalResources.current
    // The order is status message, host notice, action notice. distinct() drops equal WalletText
    // values, so the same notice coming from two sources is shown once.
    val messages = listOfNotNull(protection?.deviceProtection?.message, protection?.protectionNotice, actionNotice).distinct()
    val message = messages.joinToString("\n\n") { it.resolve(resources) }

    // With all three sources null, the joined text is empty and nothing is drawn.
    if (message.isEmpty()) return

    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 14.dp)
            .background(surfaceColor, RoundedCornerShape(16.dp))
            .padding(16.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.device_protection_57112), color = deepNavy, fontWeight = FontWeight.Bold)
        Text(
            message,
            Modifier.padding(top = 8.dp),
            color = deepNavy,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )

        // The button needs a host to call back into. If only an action notice triggers it,
        // settings is null and the label falls through to the generic security-settings text.
        if (protection != null && (protection.deviceProtection.settings != null || actionNotice != null)) {
            val label = when (protection.deviceProtection.settings) {
                ProtectionSettings.BIOMETRICS -> stringResource(R.string.set_up_biometrics_7c54d)
                ProtectionSettings.SCREEN_LOCK -> stringResource(R.string.set_up_screen_lock_b5663)
                else -> stringResource(R.string.open_security_settings_a58ca)
            }
            SecondaryButton(label, Modifier.padding(top = 12.dp)) { protection.openProtectionSettings() }
        }
    }
}
