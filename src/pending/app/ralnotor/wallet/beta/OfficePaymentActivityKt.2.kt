package app.ralnotor.wallet.beta

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily

// Card with the Paynara device status, its shared budget and the device code.
@Composable
private fun OfficePaynaraDeviceSettings(
    runtime: OfficeRuntime, view: OfficePaynaraTHBView, busy: Boolean
) {
    WalletCard {
        Text(stringResource(R.string.paynara_access_title), style = MaterialTheme.typography.titleMedium)
        val device = view.device
        // Only an explicit "unregistered" status offers registration. A null device, meaning not
        // yet read or failed to read, falls to the else branch.
        if (device?.status == "unregistered") {
            Text(stringResource(R.string.paynara_device_required))
            OutlinedButton(onClick = runtime::registerDevice, enabled = !busy) {
                paynaraRegisterLabel()
            }
        } else {
            val status = when (device?.status) {
                "pending" -> R.string.paynara_thb_device_pending
                "revoked" -> R.string.paynara_thb_device_revoked
                "approved" -> R.string.paynara_device_ready
                else -> if (view.deviceIssue) R.string.paynara_access_read_failed else R.string.paynara_access_loading
            }
            Text(stringResource(status))
            if (device?.approved == true) device.remainingMinor?.let { minor ->
                val amount = java.math.BigDecimal(minor)
                    .movePointLeft(2).stripTrailingZeros().toPlainString()
                Text(stringResource(R.string.paynara_shared_budget, amount), color = muted)
                Text(stringResource(R.string.paynara_budget_help), color = muted)
            }
            device?.fingerprint?.let { fingerprint ->
                val context = LocalContext.current
                // Keyed on the fingerprint, so a new code starts hidden again.
                var codeVisible by remember(fingerprint) { mutableStateOf(false) }
                Text(
                    stringResource(R.string.paynara_thb_device_code, fingerprint.takeLast(8)),
                    color = muted
                )
                TextButton(onClick = { codeVisible = !codeVisible }) {
                    Text(stringResource(
                        if (codeVisible) R.string.paynara_thb_hide_code
                        else R.string.paynara_thb_show_code
                    ))
                }
                if (codeVisible) {
                    SelectionContainer {
                        Text(fingerprint, fontFamily = FontFamily.Monospace)
                    }
                    // Resolved here because the click lambda cannot call stringResource.
                    val copyLabel = stringResource(R.string.paynara_thb_full_code)
                    TextButton(
                        onClick = { copyPublic(context, copyLabel, fingerprint) }
                    ) { paynaraCopyLabel() }
                }
            }
            TextButton(onClick = runtime::deregisterDevice, enabled = !busy) {
                paynaraRemoveLabel()
            }
        }
    }
}
