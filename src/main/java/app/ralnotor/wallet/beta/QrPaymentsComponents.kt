/*
 * Draws the QR payments screens in Compose: a status card that turns the current stage into a
 * message and at most one action, a card for the company payment method, a form that collects the
 * profile details a stage asks for, and a dialog that confirms a quote. The caller holds all
 * outside state and passes it in, including busy, the stage and a monotonic time. Each user action
 * goes back out through a callback. Time-bound checks (usable, current) use whatever nowMonotonic
 * the caller last passed. They are looked at again only when the caller recomposes with a newer
 * value.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
internal fun QrProfileStatusCard(
    stage: QrPaymentsStage,
    busy: Boolean,
    onSignIn: () -> Unit,
    onStartKyc: () -> Unit,
    onResumeKyc: () -> Unit,
    onRefresh: () -> Unit,
    onRegister: () -> Unit = {},
    canStart: Boolean = true,
    canOpen: Boolean = true,
) {
    // Because this when is used as a value over an enum with no else branch, adding a
    // QrPaymentsStage stops compilation here until the new stage gets a message.
    val status = when (stage) {
        QrPaymentsStage.NOT_ENABLED -> R.string.qrp_not_enabled
        QrPaymentsStage.SIGN_IN -> R.string.qrp_sign_in_description
        QrPaymentsStage.LOADING -> R.string.qrp_loading
        QrPaymentsStage.KYC_NEEDED -> R.string.qrp_kyc_needed
        QrPaymentsStage.KYC_PENDING -> R.string.qrp_kyc_pending
        QrPaymentsStage.KYC_IN_REVIEW -> R.string.qrp_kyc_review
        QrPaymentsStage.KYC_DECLINED -> R.string.qrp_kyc_declined
        QrPaymentsStage.KYC_EXPIRED -> R.string.office_didit_expired
        QrPaymentsStage.DETAILS_NEEDED -> R.string.qrp_details_needed
        QrPaymentsStage.REGISTRATION_NEEDED -> R.string.qrp_registration_needed
        QrPaymentsStage.REGISTRATION_PENDING -> R.string.qrp_registration_pending
        QrPaymentsStage.READY -> R.string.qrp_ready
        QrPaymentsStage.ERROR -> R.string.qrp_error
    }
    WalletCard {
        Text(stringResource(status), style = MaterialTheme.typography.bodyLarge)
        // NOT_ENABLED, LOADING, DETAILS_NEEDED and READY show no button. canStart gates only
        // KYC_NEEDED and canOpen gates only KYC_PENDING. onRefresh serves two labels: check status
        // for review, declined and expired, and refresh access for registration pending and error.
        when (stage) {
            QrPaymentsStage.SIGN_IN -> Button(onSignIn, enabled = !busy) { Text(stringResource(R.string.qrp_sign_in_existing)) }
            QrPaymentsStage.KYC_NEEDED -> Button(onStartKyc, enabled = !busy && canStart) { Text(stringResource(R.string.qrp_verify)) }
            QrPaymentsStage.KYC_PENDING -> Button(onResumeKyc, enabled = !busy && canOpen) { Text(stringResource(R.string.qrp_continue_kyc)) }
            QrPaymentsStage.KYC_IN_REVIEW, QrPaymentsStage.KYC_DECLINED, QrPaymentsStage.KYC_EXPIRED -> OutlinedButton(onRefresh, enabled = !busy) { Text(stringResource(R.string.qrp_check_status)) }
            QrPaymentsStage.REGISTRATION_NEEDED -> Button(onRegister, enabled = !busy) { Text(stringResource(R.string.qrp_register_customer)) }
            QrPaymentsStage.REGISTRATION_PENDING, QrPaymentsStage.ERROR -> OutlinedButton(onRefresh, enabled = !busy) { Text(stringResource(R.string.qrp_refresh_access)) }
            else -> Unit
        }
        // The progress bar sits below any action button and appears only while busy.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

@Composable
internal fun QrCompanyMethodCard(
    company: QrCompanyPresentation,
    selected: Boolean,
    nowMonotonic: Long,
    busy: Boolean,
    onSelect: () -> Unit,
) {
    // When the company is not usable at nowMonotonic, nothing is emitted at all. The card comes
    // back only when the caller recomposes with a time at which usable is true again.
    if (!company.usable(nowMonotonic)) return
    OutlinedCard(onClick = onSelect, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.qrp_company_method), style = MaterialTheme.typography.titleMedium)
            Text(company.organizationLabel)
            Text(stringResource(R.string.qrp_test_deposit), color = navy)
            // The budget value is passed as a format argument to the string resource, so its text
            // comes from the caller.
            Text(stringResource(R.string.qrp_available_budget, company.availableBudget))
            if (selected) Text(stringResource(R.string.office_selected))
        }
    }
}

@Composable
internal fun QrProfileDetailsForm(
    required: Set<QrProfileField>,
    busy: Boolean,
    onSave: (QrProfileDetails) -> Unit,
    occupations: List<OObject>,
    onRefresh: () -> Unit,
) {
    // The fields live in remember state local to this form. They survive recomposition but are
    // lost if the form leaves composition, and the caller sees them only through onSave.
    var country by remember { mutableStateOf("") }
    var line1 by remember { mutableStateOf("") }
    var line2 by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var postal by remember { mutableStateOf("") }
    var occupation by remember { mutableStateOf("") }
    var showCountries by remember { mutableStateOf(false) }
    var showOccupations by remember { mutableStateOf(false) }
    // Only the first configured locale is used to show country names, in both the button label and
    // the picker.
    val locale = LocalConfiguration.current.locales[0]
    // The details object is rebuilt from the current field values on every recomposition, so
    // validation and onSave always see the latest input.
    val details = QrProfileDetails(country, line1, line2, city, postal, occupation)
    WalletCard {
        Text(stringResource(R.string.qrp_details_title), style = MaterialTheme.typography.titleMedium)
        if (QrProfileField.RESIDENCE_COUNTRY in required) {
            OutlinedButton({ showCountries = true }, Modifier.fillMaxWidth(), enabled = !busy) {
                // country holds an ISO region code, empty until one is picked. The label turns the
                // code into its display name in the chosen locale, such as "DE" into "Germany" for
                // an English locale.
                val label = if (country.isEmpty()) stringResource(R.string.qrp_residence_country) else
                    Locale.Builder().setRegion(country).build().getDisplayCountry(locale)
                Text(label)
            }
        }
        if (QrProfileField.ADDRESS in required) {
            // An edit that would go over the cap is dropped whole. Pasting 250 characters into a
            // 20-character line1 leaves the old 20 characters in place.
            OutlinedTextField(line1, { if (it.length <= 200) line1 = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(stringResource(R.string.qrp_address)) }, minLines = 2)
        }
        // Both address lines depend on the same ADDRESS flag, so they always appear together.
        if (QrProfileField.ADDRESS in required) {
            OutlinedTextField(line2, { if (it.length <= 200) line2 = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(stringResource(R.string.qrp_address_line2)) })
        }
        if (QrProfileField.CITY in required) {
            OutlinedTextField(city, { if (it.length <= 100) city = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(stringResource(R.string.qrp_city)) })
        }
        if (QrProfileField.POSTAL_CODE in required) {
            OutlinedTextField(postal, { if (it.length <= 32) postal = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(stringResource(R.string.qrp_postal_code)) })
        }
        if (QrProfileField.OCCUPATION in required) {
            Box {
                // singleOrNull gives null when no entry, or more than one entry, has the chosen
                // code. In that case the button shows the placeholder instead of a label.
                val selected = occupations.singleOrNull { it.string("code") == occupation }?.string("label")
                // The picker stays disabled while the occupation list is empty, because there is
                // nothing to choose.
                OutlinedButton({ showOccupations = true }, Modifier.fillMaxWidth(), enabled = !busy && occupations.isNotEmpty()) {
                    Text(selected ?: stringResource(R.string.qrp_occupation))
                }
                DropdownMenu(showOccupations, { showOccupations = false }, modifier = Modifier.heightIn(max = 320.dp)) {
                    occupations.forEach { item ->
                        DropdownMenuItem({ Text(item.string("label")) }, onClick = {
                            occupation = item.string("code")
                            showOccupations = false
                        })
                    }
                }
            }
            // The reload action shows up only while the list is empty, and it hands the fetch to
            // the caller through onRefresh.
            if (occupations.isEmpty()) TextButton(onRefresh, enabled = !busy) { Text(stringResource(R.string.qrp_load_occupations)) }
        }
        // Saving needs a non-empty required set, details that pass validFor, and an occupation
        // that matches a code in occupations. The code makes this last check whatever the required
        // set holds.
        val valid = !busy && required.isNotEmpty() && details.validFor(required) &&
            occupations.any { it.string("code") == occupation }
        Button({
            // validFor is checked again at click time, because the details may have changed since
            // enabled was last worked out.
            if (details.validFor(required)) onSave(details)
        }, enabled = valid) { Text(stringResource(R.string.qrp_save_details)) }
    }
    // The dialog and its query exist only while showCountries is true, so the search text starts
    // out empty each time the picker opens.
    if (showCountries) {
        var query by remember { mutableStateOf("") }
        // The code-to-name list is built once for each locale and sorted by display name, not by
        // code.
        val countries = remember(locale) {
            Locale.getISOCountries()
                .map { it to Locale.Builder().setRegion(it).build().getDisplayCountry(locale) }
                .sortedBy { it.second }
        }
        AlertDialog(
            onDismissRequest = { showCountries = false },
            confirmButton = {},
            dismissButton = { TextButton({ showCountries = false }) { Text(stringResource(R.string.cancel_c0774)) } },
            title = { Text(stringResource(R.string.qrp_residence_country)) },
            text = {
                Column {
                    OutlinedTextField(query, { if (it.length <= 80) query = it }, label = { Text(stringResource(R.string.qrp_country_search)) })
                    // The list is capped at 320dp so that long results scroll inside the dialog.
                    // Items are keyed by ISO code, which is unique in getISOCountries.
                    LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                        // Matches on the display name, or on the exact ISO code.
                        items(
                            countries.filter { it.second.contains(query, ignoreCase = true) || it.first.equals(query, ignoreCase = true) },
                            key = { it.first },
                        ) { entry ->
                            TextButton({
                                // Picking a country stores its ISO code, not its display name, and
                                // closes the picker.
                                country = entry.first
                                showCountries = false
                            }) { Text(entry.second) }
                        }
                    }
                }
            },
        )
    }
}

@Composable
internal fun QrPaymentConfirmation(
    quote: QrQuotePresentation,
    busy: Boolean,
    nowMonotonic: Long,
    company: QrCompanyPresentation,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // While busy, outside taps and back are ignored, so the dialog stays open during a
    // confirmation in flight. Confirm also needs both the quote and the company to still be valid
    // at nowMonotonic.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            Button(onConfirm, enabled = !busy && quote.current(nowMonotonic) && company.usable(nowMonotonic)) { Text(stringResource(R.string.qrp_confirm_payment)) }
        },
        dismissButton = { TextButton(onDismiss, enabled = !busy) { Text(stringResource(R.string.cancel_c0774)) } },
        title = { Text(stringResource(R.string.qrp_confirm_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(quote.recipient, style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.office_payee, quote.recipientAmount))
                Text(stringResource(R.string.qrp_company_method))
                Text(stringResource(R.string.qrp_test_deposit), color = navy)
                Text(stringResource(R.string.qrp_total, quote.companyTotal))
                Text(stringResource(R.string.office_cap, quote.companyMaxCost))
                // Each fee line shows its amount and whether it is included in the total or
                // charged as an extra.
                quote.fees.forEach {
                    Text(stringResource(R.string.qrp_fee_line, it.amount, stringResource(if (it.included) R.string.office_included else R.string.office_extra)))
                }
                Text(stringResource(R.string.office_expiry, quote.expiresAt))
                // The expiry warning appears under the same condition that disables confirm, which
                // explains why the button is greyed out.
                if (!quote.current(nowMonotonic)) Text(stringResource(R.string.qrp_quote_expired), color = danger)
            }
        },
    )
}
