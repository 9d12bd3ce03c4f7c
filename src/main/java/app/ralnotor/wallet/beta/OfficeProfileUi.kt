/*
 * Renders the payment-profile, order-status and history areas of an office screen in Compose,
 * reading JSON-like objects through accessors such as string, bool and obj, and sending every user
 * action to OfficeRuntime. OfficeProfileSection works through a ladder of checks: loading, account
 * availability, account choice, and then either an imported test profile or the KYC and
 * registration stage flow. OfficeHistorySection lists only the selected account's history, shows
 * one fetched order through OfficeOrderStatus, and offers locally recoverable intents. Most action
 * buttons are disabled or hidden while view.busy is true.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

// Formats an ISO instant in the device zone and locale; falls back to the raw value when it cannot be parsed.
@Composable
fun officeLocalTime(value: String): String {
    // The primary configured locale is both the formatting locale and a remember key, so a locale
    // change reformats the value.
    val locale = LocalConfiguration.current.locales[0]
    return remember(locale, value) {
        // Instant.parse accepts only an ISO-8601 instant such as one ending in Z; any other text
        // throws, and runCatching then returns the input unchanged.
        runCatching { Instant.parse(value).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(locale)) }
            .getOrDefault(value)
    }
}

/**
 * Each early return ends the section at the first unmet check. With settings true, a header and
 * provider details are added, and the ready shortcut that hides the stale notice and the refresh
 * button is turned off.
 */
@Composable
internal fun OfficeProfileSection(runtime: OfficeRuntime, view: OfficeView, state: OfficeProfileView?, openDidit: () -> Unit, settings: Boolean = false) {
    if (state == null) { Text(stringResource(R.string.qrp_loading)); return }
    if(settings){
        Text(stringResource(R.string.qrp_payment_profile),style=MaterialTheme.typography.titleMedium)
        state.subjectId?.let{SelectionContainer{Text(stringResource(R.string.qrp_current_account,it),style=MaterialTheme.typography.bodySmall)}}
        state.account?.let{Text(it.string("label"))}
    }
    // With no accounts, a failure card takes priority over the loading text, which shows while
    // busy or before the list has loaded; otherwise the account is reported unavailable.
    if (state.accounts.isEmpty()) {
        if (state.failed) OfficeProfileProblemCard(state.problem)
        else if (view.busy || !state.accountsLoaded) Text(stringResource(R.string.qrp_loading))
        else Text(stringResource(R.string.qrp_account_unavailable))
        if (!view.busy) OutlinedButton(runtime::refreshProfile) { Text(stringResource(R.string.qrp_refresh_access)) }
        return
    }
    if (state.account == null) {
        Text(stringResource(R.string.qrp_choose_account))
        state.accounts.forEach { choice ->
            OutlinedButton({ runtime.selectPaymentAccount(choice.string("accountId")) }, Modifier.fillMaxWidth(), !view.busy && view.intent == null) {
                Text(choice.string("label") + if (state.account == choice) " · ${stringResource(R.string.office_selected)}" else "")
            }
        }
    }
    val profile = state.profile
    // After the choice list is drawn, nothing more is shown until an account is selected.
    if (state.account == null) return
    if (profile == null) { if (state.failed) OfficeProfileProblemCard(state.problem) else Text(stringResource(R.string.qrp_loading)); return }
    // Imported test profiles skip the KYC flow. The when takes the first matching case, so an
    // enabled, confirmed profile outside settings shows only its title.
    if (OfficeImportedProfileV2.isProfile(profile)) {
        val source=state.importedVerified
        Text(stringResource(R.string.qrp_employee_test_profile),style=MaterialTheme.typography.titleMedium)
        if(state.failed) OfficeProfileProblemCard(state.problem)
        when {
            !profile.bool("enabled") -> Text(stringResource(R.string.qrp_not_enabled))
            !source && (settings||!profile.bool("enabled")||profile.string("registrationStatus")!="confirmed") -> {
                Text(stringResource(R.string.qrp_test_source_unavailable),color=muted)
                OutlinedButton(runtime::refreshProfile,enabled=!view.busy){Text(stringResource(R.string.qrp_refresh_access))}
            }
            profile.string("registrationStatus") != "confirmed" -> Button(runtime::registerPaymentCustomer, enabled=!view.busy){Text(stringResource(R.string.qrp_register_customer))}
            settings -> Text(stringResource(R.string.qrp_ready))
        }
        return
    }
    // ready is false whenever settings is true, so the settings screen can still show the stale
    // notice and the refresh button.
    val ready = !settings && profile.bool("enabled") && profile.string("kycStatus")=="approved" && profile.string("registrationStatus")=="confirmed" && profile.strings("missingFields").isEmpty()
    if (!state.fresh && !ready) Text(stringResource(R.string.qrp_profile_stale), color=muted)
    if (state.failed) OfficeProfileProblemCard(state.problem)
    val fields = mapOf("residenceCountry" to QrProfileField.RESIDENCE_COUNTRY,"addressLine1" to QrProfileField.ADDRESS,"city" to QrProfileField.CITY,"postalCode" to QrProfileField.POSTAL_CODE,"occupation" to QrProfileField.OCCUPATION)
    // Every missingFields entry must be one of the five keys above; getValue throws on any other
    // key.
    val missing = profile.strings("missingFields").map(fields::getValue).toSet()
    val base = officeProfileStage(profile, view.didit, state.kycVerified, runtime.registrationAttempted())
    // An approved KYC still reported as loading is resolved from the registration status instead.
    val stage = if(base==QrPaymentsStage.LOADING&&profile.string("kycStatus")=="approved") QrProfileFacts(profile.bool("enabled"),true,QrKycState.APPROVED,missing,when(profile.string("registrationStatus")){"not_registered"->if(runtime.registrationAttempted())QrRegistrationState.PENDING else QrRegistrationState.NEEDED;"confirmed"->QrRegistrationState.READY;"pending"->QrRegistrationState.PENDING;"possible_registration"->QrRegistrationState.PENDING;else->QrRegistrationState.FAILED}).stage() else base
    // Details can be entered, and registration offered through the status card, only when the
    // profile is fresh and the KYC result was verified.
    val sourceVerified = state.fresh && state.kycVerified
    // Refresh is offered when the profile is not ready and is either stale or shows an approved
    // KYC that has not yet been verified.
    if (!ready && (!state.fresh || (profile.string("kycStatus")=="approved"&&!state.kycVerified)) && !view.busy) OutlinedButton(runtime::refreshProfile) { Text(stringResource(R.string.qrp_refresh_access)) }
    if (stage != QrPaymentsStage.READY || settings) {
        if(settings){
            val environment=profile.nullableString("diditProviderEnvironment")
            // Any environment value other than live is labelled as sandbox.
            if(environment!=null)Text(stringResource(if(environment=="live")R.string.qrp_didit_live else R.string.qrp_didit_sandbox),color=muted)
        }
        if(stage==QrPaymentsStage.REGISTRATION_NEEDED && !sourceVerified) Text(stringResource(R.string.qrp_registration_needed))
        else QrProfileStatusCard(stage,view.busy,{},{runtime.reviewDiditCreate(openDidit)},{runtime.reviewDiditCreate(openDidit)},runtime::refreshProfile,runtime::registerPaymentCustomer,profile.bool("enabled"),profile.bool("enabled"))
        // Keying on accountId discards the form's composition state when the account changes, so
        // entries do not carry over between accounts.
        if (stage==QrPaymentsStage.DETAILS_NEEDED) key(profile.string("accountId")){
            Text(stringResource(R.string.qrp_details_provenance),color=muted)
            QrProfileDetailsForm(missing,view.busy||!sourceVerified,runtime::saveProfileDetails,state.occupations,runtime::refreshProfile)
        }
    }
}

@Composable
private fun OfficeProfileProblemCard(problem: OfficeProfileProblem?) {
    // The error code is checked before the HTTP status, so a network failure is reported as such
    // even when its status is 403.
    Text(stringResource(when{problem?.code=="network_failure"->R.string.qrp_profile_network_error;(problem?.code in setOf("invalid_session_projection","invalid_response"))->R.string.qrp_profile_response_error;problem?.status==403->R.string.qrp_profile_access_error;else->R.string.qrp_error}))
    if(problem!=null){
        // Keyed on the problem, the details toggle collapses again whenever a different problem
        // arrives.
        var open by remember(problem){mutableStateOf(false)}
        TextButton({open=!open}){Text(stringResource(R.string.qrp_problem_details))}
        // A status of zero or below means there was no HTTP status and is shown as a dash.
        if(open)Text(stringResource(R.string.qrp_problem_diagnostic,problem.operation,if(problem.status>0)problem.status.toString()else"—",problem.code),style=MaterialTheme.typography.bodySmall)
    }
}

/**
 * Shows one order's headline status in priority order: succeeded only when the terminal evidence
 * also succeeded, then failed, canceled, pending once accepted or reserved, expired quote, and
 * otherwise quote ready. A succeeded payout without matching evidence therefore shows as pending
 * if the order was accepted. The actual debit is shown when the reservation has one.
 */
@Composable
fun OfficeOrderStatus(order: OObject) {
    val payout = order.nullableObject("payout")
    val status = payout?.string("status")
    Text(stringResource(when {
        status == "succeeded" && payout?.nullableObject("terminalEvidence")?.string("status") == "succeeded" -> R.string.qrp_payment_succeeded
        status == "failed" -> R.string.qrp_payment_failed
        status == "canceled" -> R.string.qrp_payment_canceled
        order["acceptedAt"] != ONull || order.obj("treasury")["reservation"] != ONull -> R.string.qrp_payment_pending
        order.obj("quote").string("status") in setOf("expired","superseded") -> R.string.qrp_quote_expired
        else -> R.string.qrp_quote_ready
    }), style = MaterialTheme.typography.titleMedium)
    if (order.obj("review").bool("required")) Text(stringResource(R.string.qrp_manual_review), color=muted)
    val reservation = order.obj("treasury").nullableObject("reservation")
    val actualDebit=reservation?.nullableObject("actualDebit")
    if (actualDebit!=null)Text(stringResource(R.string.qrp_actual_debit,moneyDisplay(actualDebit)))
    else if(order["acceptedAt"]!=ONull)Text(stringResource(R.string.qrp_reconciling),color=muted)
}

/**
 * Lists the selected account's history with a status refresh, the order detail the runtime
 * currently holds, and local intents that can be resumed.
 */
@Composable
internal fun OfficeHistorySection(runtime: OfficeRuntime, view: OfficeView, state: OfficeProfileView?, showLocal: ()->Unit) {
    Text(stringResource(R.string.qrp_history_tab), style = MaterialTheme.typography.titleLarge)
    val items = state?.history?.objects("items") ?: emptyList()
    val selectedAccount=state?.account?.string("accountId")
    // Only entries whose accountId matches the selected account are shown.
    val visible=items.filter{it.string("accountId")==selectedAccount}
    when {
        state?.historyLoading == true -> Text(stringResource(R.string.qrp_loading),color=muted)
        // With no state at all, historyFailed != false is true, so history is shown as unavailable
        // rather than empty.
        state?.historyFailed != false || !state.historyLoaded -> Text(stringResource(R.string.qrp_history_unavailable),color=muted)
        visible.isEmpty() -> Text(stringResource(R.string.qrp_history_empty),color=muted)
    }
    // The status check stays available unless history is loading.
    if(state?.historyLoading!=true)TextButton(runtime::readOwnHistory,enabled=!view.busy){Text(stringResource(R.string.qrp_check_status))}
    visible.forEach { item ->
        WalletCard {
            // Any status not listed, including values still in progress, is shown as pending.
            Text(stringResource(when(item.string("status")){"quoted"->R.string.qrp_quote_ready;"succeeded"->R.string.qrp_payment_succeeded;"manual_review"->R.string.qrp_manual_review;"canceled"->R.string.qrp_payment_canceled;"failed"->R.string.qrp_payment_failed;else->R.string.qrp_payment_pending}),style=MaterialTheme.typography.titleMedium)
            Text(officeLocalTime(item.string("updatedAt")))
            item.nullableObject("quoteEstimate")?.let{Text(stringResource(R.string.office_estimate,moneyDisplay(it)))}
            item.nullableObject("reportedCost")?.let{Text(stringResource(R.string.qrp_reported_cost,moneyDisplay(it)))}
            item.nullableObject("actualDebit")?.let{Text(stringResource(R.string.qrp_actual_debit,moneyDisplay(it)))}
            if(item.string("reconciliationStatus")=="pending_authoritative")Text(stringResource(R.string.qrp_reconciling),color=muted)
            if(item.string("reconciliationStatus")=="reconciled")Text(stringResource(R.string.qrp_reconciled),color=muted)
            if(item.bool("reviewRequired"))Text(stringResource(R.string.qrp_manual_review),color=muted)
            TextButton({runtime.readHistoryOrder(item.string("id"))},enabled=!view.busy){Text(stringResource(R.string.qrp_order_details))}
        }
    }
    // hasMore means only the latest page of history is shown.
    if(state?.history?.bool("hasMore")==true)Text(stringResource(R.string.qrp_history_latest),color=muted)
    val detail=runtime.historyOrder()
    if(detail!=null){
        // A detail of any kind other than order is shown as still being prepared.
        if(detail.string("kind")=="order"){
            val order=detail.obj("order")
            WalletCard{Text(order.obj("quote").obj("merchant").string("name"),style=MaterialTheme.typography.titleMedium);Text(stringResource(R.string.office_payee,moneyDisplay(order.obj("quote").obj("payee"))));OfficeOrderStatus(order)}
        } else Text(stringResource(R.string.office_preparing))
    }
    if (view.recoverable.isNotEmpty()) {
        Text(stringResource(R.string.qrp_local_pending), style = MaterialTheme.typography.titleMedium)
        // Resuming needs the runtime to be idle and readyToRead; showLocal runs right after
        // recover is called.
        view.recoverable.forEach { intent -> TextButton({runtime.recover(intent.localId);showLocal()}, enabled=!view.busy&&view.readyToRead) { Text(intent.choice.string("organizationLabel")+" · "+stringResource(if(intent.family=="resolve")R.string.office_saved_qr else R.string.office_saved_quote)) } }
    }
}
