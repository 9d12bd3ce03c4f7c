/*
 * Shows and edits a filter that hides small incoming transfers, keeping the filter in a store
 * backed by SharedPreferences. rememberSmallTransferFilter reads the stored filter and reads it
 * again on every preference change, so the summary in SmallTransferPreference follows saves made
 * on any screen. SmallTransferSettings works on its own editable copy, seeded once from the store.
 * It writes that copy back only when Save is pressed and then hands control to onSaved.
 */
package app.ralnotor.wallet.beta

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun rememberSmallTransferFilter(): SmallTransferFilter {
    val context = LocalContext.current
    // Keyed on the context, so a new store is built only when the context changes.
    val store = remember(context) { SmallTransferFilterStore(context) }
    // The filter is read at once, so the first frame already shows the stored filter before the
    // effect below runs.
    val state = remember(store) { mutableStateOf(store.read()) }
    // Keep the filter in sync with changes saved from other screens.
    DisposableEffect(store) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            state.value = store.read()
        }
        store.preferences.registerOnSharedPreferenceChangeListener(listener)
        // Reading again after the listener is registered picks up a save that landed between the
        // first read and the registration.
        state.value = store.read()
        // Unregistering when the store changes or the composable leaves stops the old listener
        // from writing into this state.
        onDispose { store.preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Reading state.value here makes the caller recompose each time the listener stores a new
    // filter.
    return state.value
}

@Composable
internal fun SmallTransferPreference(
    onOpen: () -> Unit
) {
    val filter = rememberSmallTransferFilter()
    WalletCard {
        Text(stringResource(R.string.small_incoming_transfers_5e4b4), color = DeepNavy, fontWeight = FontWeight.SemiBold)
        // Only an enabled filter shows its two thresholds; a disabled one shows the off text
        // whatever amounts are stored.
        val summary = if (filter.enabled) {
            stringResource(
                R.string.hide_below_trx_usdt_e34e0,
                tokenAmount(filter.trx),
                tokenAmount(filter.usdt)
            )
        } else {
            stringResource(R.string.filter_off_2fa7b)
        }
        Detail(summary)
        TextButton(onClick = onOpen) { Text(stringResource(R.string.small_transfer_settings_87765)) }
    }
}

@Composable
internal fun SmallTransferSettings(
    onSaved: () -> Unit
) {
    val context = LocalContext.current
    val store = remember(context) { SmallTransferFilterStore(context) }
    // Read once and not keyed, so later saves from elsewhere do not reset the form. It also
    // supplies fallback thresholds when saving.
    val initial = remember { store.read() }
    var enabled by rememberSaveable { mutableStateOf(initial.enabled) }
    // TextFieldValue.Saver keeps both the text and the cursor selection across activity
    // recreation.
    var trx by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(
            TextFieldValue(tokenAmount(initial.trx))
        )
    }
    var usdt by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(
            TextFieldValue(tokenAmount(initial.usdt))
        )
    }
    // Kept with plain remember, so an error message is lost when the activity is recreated.
    var error by remember { mutableStateOf<WalletText?>(null) }
    val focusManager = LocalFocusManager.current
    // Parsed again on every recomposition; null marks text that smallTransferThreshold rejects.
    val parsedTrx = smallTransferThreshold(trx.text)
    val parsedUsdt = smallTransferThreshold(usdt.text)
    // Resets only the form fields to the SmallTransferFilter() defaults and clears the error;
    // nothing is stored until Save.
    fun resetToOff() {
        val defaults = SmallTransferFilter()
        enabled = defaults.enabled
        trx = TextFieldValue(tokenAmount(defaults.trx))
        usdt = TextFieldValue(tokenAmount(defaults.usdt))
        error = null
    }

    ScreenTitle(
        stringResource(R.string.small_transfers_3916c),
        stringResource(R.string.activity_notifications_c4a03)
    )
    WalletCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(R.string.hide_small_incoming_transfers_c1063),
                modifier = Modifier.weight(1f),
                color = DeepNavy,
                fontWeight = FontWeight.SemiBold
            )
            Switch(enabled, onCheckedChange = { enabled = it })
        }
        Detail(stringResource(R.string.hidden_from_activity_and_notifications_your_8497e))
        // Each asset gets one field; TRX edits trx and every other asset edits usdt.
        TronAsset.entries.forEach { asset ->
            val value = if (asset == TronAsset.TRX) trx else usdt
            OutlinedTextField(
                value = value,
                onValueChange = {
                    val normalized = normalizeAmountEdit(value, it)
                    if (asset == TronAsset.TRX) {
                        trx = normalized
                    } else {
                        usdt = normalized
                    }
                    error = null
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                textStyle = LocalTextStyle.current.copy(fontSize = 22.sp),
                label = { Text(stringResource(R.string.hide_incoming_below_a8958, asset.name)) },
                suffix = { Text(asset.name) },
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                singleLine = true,
                shape = RoundedCornerShape(16.dp)
            )
        }
        Detail(stringResource(R.string.set_0_to_show_every_transfer_bff22))
    }
    // Example: with the filter on and the TRX field holding "abc", parsedTrx is null, so Save is
    // disabled. With the filter off, Save stays enabled even for bad text.
    val supportedThresholds = parsedTrx != null && parsedUsdt != null
    PrimaryButton(
        stringResource(R.string.save_changes_a9851),
        enabled = !enabled || supportedThresholds
    ) {
        // Clearing focus first closes the keyboard before saving.
        focusManager.clearFocus()
        // Unparsable thresholds keep the previously stored values.
        val filter = SmallTransferFilter(
            enabled = enabled,
            trx = parsedTrx ?: initial.trx,
            usdt = parsedUsdt ?: initial.usdt
        )
        // runCatching turns any exception from save into the error message below, and onSaved runs
        // only after a successful save.
        val saved = runCatching {
            store.save(filter)
        }.isSuccess
        if (saved) {
            onSaved()
        } else {
            error = walletText(R.string.could_not_save_try_again_a6ca3)
        }
    }
    // Like any edit, this stays unsaved until Save is pressed.
    TextButton(onClick = ::resetToOff) { Text(stringResource(R.string.restore_defaults_0_1_trx_0_2af6e)) }
    // A save failure is shown under the buttons until the next edit or reset.
    error?.let { walletText -> Detail(walletText) }
}
