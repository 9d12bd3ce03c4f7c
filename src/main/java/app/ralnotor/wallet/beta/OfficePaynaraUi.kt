/*
 * Draws the Paynara payment screens: a header, the pay/history tabs, a device-access card, the
 * payment panel, the history list and a shared result block. Each composable reads an
 * OfficePaynaraTHBView and sends every user action to an OfficeRuntime method, so the screens
 * themselves keep no payment state except the typed QR text. The panel's stage comes from
 * view.attempt and view.hasQr: first pick a QR (and a currency in the wallet flow), then give the
 * amount and check it, then show the result with confirm, re-read, clear, abandon or leave. While
 * busy is true most buttons are disabled. The history screen either lists items or shows one
 * item's status, which runtime.readPaynaraHistoryItem opens and closePaynaraHistoryItem closes.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// Title row of the main wallet screen: settings and back.
@Composable
internal fun OfficePaynaraHeader(onBack: () -> Unit, onSettings: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the title take the width the two buttons leave, which pushes Settings
        // and Back to the end of the row.
        Text(
            stringResource(R.string.paynara_screen_title),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.headlineSmall
        )
        TextButton(onClick = onSettings, content = ComposableSingletonsOfficePaymentActivity.settingsLabel)
        TextButton(onClick = onBack) {
            Text(stringResource(R.string.office_back))
        }
    }
}

/**
 * Exactly one chip is selected, because one flag drives both chips. A click only calls the
 * callback, so the caller must flip history.
 */
@Composable
internal fun OfficePaynaraTabs(history: Boolean, onPay: () -> Unit, onHistory: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(selected = !history, onClick = onPay, label = ComposableSingletonsOfficePaymentActivity.payTabLabel)
        FilterChip(selected = history, onClick = onHistory, label = ComposableSingletonsOfficePaymentActivity.historyTabLabel)
    }
}

// Shown while the device is unknown or not approved; registration lives on the settings page.
@Composable
internal fun OfficePaynaraAccess(view: OfficePaynaraTHBView, onOpenSettings: () -> Unit) {
    WalletCard {
        Text(stringResource(R.string.paynara_access_title), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(
                when {
                    // The order of the cases matters. A failed device read wins over any device
                    // status. A null device, an "approved" device or any other status falls
                    // through to the loading text.
                    view.deviceIssue -> R.string.paynara_access_read_failed
                    view.device?.status == "unregistered" -> R.string.paynara_device_required
                    view.device?.status == "pending" -> R.string.paynara_access_pending
                    view.device?.status == "revoked" -> R.string.paynara_thb_device_revoked
                    else -> R.string.paynara_access_loading
                }
            )
        )
        // The settings button shows only once something is known, either a device status or a read
        // failure. It stays hidden while the device is still loading.
        if (view.device != null || view.deviceIssue) {
            OutlinedButton(onClick = onOpenSettings) {
                Text(stringResource(R.string.paynara_open_settings))
            }
        }
    }
}

// The Paynara QR payment: choose a currency, scan or paste a QR, enter the amount, check, then
// confirm (wallet flow) or start over.
@Composable
internal fun OfficePaynaraPanel(runtime: OfficeRuntime, view: OfficePaynaraTHBView, busy: Boolean, onScan: () -> Unit) {
    // A fresh bundle of runtime method references is built on each recomposition. The buttons
    // below call through it instead of calling runtime directly.
    val actions = OfficePaynaraActions(
        scan = onScan,
        setManualQr = runtime::setPaynaraManualQr,
        selectCurrency = runtime::selectPaynaraCurrency,
        editAmount = runtime::editPaynaraAmount,
        check = runtime::startPaynaraCheck,
        read = runtime::readPaynaraCheck,
        confirm = runtime::confirmPaynaraPayment,
        clear = runtime::clearPaynaraCheck,
        abandon = runtime::abandonPaynaraCheck,
        discardQrDraft = runtime::discardPaynaraQrDraft,
        leaveSubmitted = runtime::leaveSubmittedPaynaraAttempt,
    )
    // The attempt chooses the stage. With no attempt and no QR, the panel asks for a QR. With no
    // attempt but a QR, it asks for the amount and the check. With an attempt, it shows the
    // result.
    val attempt = view.attempt
    WalletCard {
        Text(
            stringResource(if (view.walletFlow) R.string.paynara_thb_wallet_title else R.string.paynara_thb_title),
            style = MaterialTheme.typography.titleMedium
        )
        if (!view.walletFlow) Text(stringResource(R.string.paynara_thb_check_only), color = muted)
        // One issue code can map to different text: "input" reads as an invalid QR before an
        // attempt exists and as an input issue after.
        view.issue?.let { issue ->
            Text(stringResource(officePaynaraIssue(issue, attempt == null)), color = danger)
        }
        if (attempt == null && !view.hasQr) {
            // Only the wallet flow lets the user pick a currency. The check-only flow uses
            // view.currency as it is.
            if (view.walletFlow) {
                Text(stringResource(R.string.paynara_country_title))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (currency in OfficePaynaraCurrency.entries) {
                        FilterChip(
                            selected = view.currency == currency,
                            onClick = { actions.selectCurrency(currency) },
                            label = { Text(stringResource(currency.countryLabel)) },
                            enabled = !busy
                        )
                    }
                }
            }
            Text(stringResource(R.string.paynara_scan_help), color = muted)
            Button(onClick = actions.scan, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                Text(stringResource(R.string.paynara_scan_title))
            }
            // Typed or pasted QR text, for when scanning does not work.
            var manual by remember { mutableStateOf("") }
            // manual is remembered inside this branch, so once a QR is set and the branch leaves
            // composition, the text is forgotten. Coming back starts with an empty field.
            OutlinedTextField(
                value = manual,
                onValueChange = { if (it.length <= 1_000) manual = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.paynara_qr_text)) }
            )
            // The text is trimmed before it is handed over. Blank text keeps the button disabled.
            TextButton(onClick = { actions.setManualQr(manual.trim()) }, enabled = !busy && manual.isNotBlank()) {
                Text(stringResource(R.string.paynara_use_qr))
            }
        } else if (attempt == null) {
            Text(stringResource(R.string.paynara_qr_ready))
            Text(stringResource(view.currency.countryLabel), color = muted)
            val fixedMinor = view.fixedMinor
            // A QR that carries its own amount is shown read-only, and no amount field appears.
            if (fixedMinor != null) {
                Text(stringResource(R.string.paynara_fixed_amount) + ": " + view.currency.display(fixedMinor))
            } else {
                OutlinedTextField(
                    value = view.amountInput,
                    onValueChange = actions.editAmount,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.paynara_enter_amount)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
                Text(stringResource(R.string.paynara_enter_amount_help), color = muted)
            }
            // minor is null when amountMinor rejects the text. For example, an empty field gives
            // null, which disables Check without any error line.
            val minor = fixedMinor ?: OfficePaynaraTHBProtocol.amountMinor(view.amountInput, view.currency)
            // The wallet flow pays only within the currency cap and the device's allowance; a device on the
            // office budget has no cap.
            val allowed = minor != null && (!view.walletFlow || view.withinAllowance(minor))
            // The cap is shown only in the wallet flow, only for a device outside the office
            // budget, and only for a currency that has a maxMinor.
            view.currency.maxMinor?.takeIf { view.walletFlow && !view.usesOfficeBudget }?.let {
                Text(stringResource(R.string.paynara_local_cap) + ": " + view.currency.display(it.toString()), color = muted)
            }
            // The cap error appears only for an amount that parsed but is not allowed. Text that
            // does not parse just leaves the button disabled.
            if (minor != null && !allowed) Text(stringResource(R.string.paynara_local_cap_error), color = danger)
            // The raw text goes to the check, not the parsed minor. minor here only decides
            // whether the button is enabled.
            Button(onClick = { actions.check(view.amountInput) }, modifier = Modifier.fillMaxWidth(), enabled = !busy && allowed) {
                Text(stringResource(R.string.paynara_thb_check))
            }
            if (view.walletFlow) {
                TextButton(onClick = actions.discardQrDraft, enabled = !busy) {
                    Text(stringResource(R.string.paynara_discard_qr))
                }
            }
        } else {
            val result = view.result
            // With an attempt but no result yet, the text tells a read in progress (busy) apart
            // from an unknown state.
            if (result == null) {
                Text(stringResource(if (busy) R.string.paynara_thb_reading else R.string.paynara_thb_unknown))
            } else {
                // The recipient kept for this attempt may be missing. OfficePaynaraResult then
                // falls back to the provider's recipient.
                OfficePaynaraResult(result, view.recipients[attempt])
            }
            val quote = result?.quote
            // Once a confirmation has started, a note replaces the confirm button, so this screen
            // offers no second confirm.
            if (view.confirmationStarted) {
                Text(stringResource(R.string.paynara_thb_confirmation_saved), color = muted)
            } else if (view.walletFlow && result != null && quote != null && result.status == "checked" && result.paymentEnabled) {
                // Confirm needs all of these: the wallet flow, a quote, status "checked" and
                // paymentEnabled. It is enabled only when checkedMinor is within the allowance for
                // the result's currency. A null checkedMinor compares false against true and
                // disables it.
                Button(
                    onClick = { actions.confirm(quote.fingerprint) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && result.checkedMinor?.let { view.withinAllowance(it, result.currency) } == true
                ) {
                    Text(stringResource(R.string.paynara_thb_confirm))
                }
            }
            // Re-reading the status is offered in every result state, whatever the status.
            TextButton(onClick = actions.read, enabled = !busy) {
                Text(stringResource(R.string.paynara_history_view_status))
            }
            // Clear, abandon and leave each follow their own view flag, so any mix of them can
            // show at once.
            if (view.canClear) {
                TextButton(onClick = actions.clear, enabled = !busy) {
                    Text(stringResource(if (view.walletFlow) R.string.paynara_new_payment else R.string.paynara_thb_new))
                }
            }
            if (view.canAbandon) {
                TextButton(onClick = actions.abandon, enabled = !busy) {
                    Text(stringResource(R.string.paynara_thb_abandon))
                }
            }
            if (view.canLeaveSubmitted) {
                Text(stringResource(R.string.paynara_leave_submitted_help), color = muted)
                TextButton(onClick = actions.leaveSubmitted, enabled = !busy) {
                    Text(stringResource(R.string.paynara_new_payment))
                }
            }
        }
        // The progress bar sits at the bottom of the card in every stage while busy.
        if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}

// The wallet's confirmed payments and the ones left submitted on this phone; one opens to its status.
@Composable
internal fun OfficePaynaraHistory(runtime: OfficeRuntime, view: OfficePaynaraTHBView, busy: Boolean) {
    // The tab only flips a flag, so the list is read here the first time it shows.
    val load = view.history == null && view.historyIssue == null && !busy
    // The effect is keyed on load, so it runs again only when load changes. It fetches only on the
    // change to true. Once a failure sets historyIssue, load stays false and only the refresh
    // button fetches again.
    LaunchedEffect(load) {
        if (load) runtime.loadPaynaraHistory()
    }
    val selected = view.historySelected
    // With an item open, its status card replaces the whole list, and the early return skips the
    // list.
    if (selected != null) {
        WalletCard {
            Text(stringResource(R.string.paynara_status_title), style = MaterialTheme.typography.titleMedium)
            val result = view.historyResult
            val issue = view.historyIssue
            // An issue takes precedence over any result. A null result with no issue means the
            // read is still running.
            when {
                issue != null -> Text(stringResource(officePaynaraIssue(issue, false)), color = danger)
                result == null -> Text(stringResource(R.string.paynara_thb_reading))
                else -> OfficePaynaraResult(result, view.recipients[selected])
            }
            TextButton(onClick = runtime::closePaynaraHistoryItem) {
                Text(stringResource(R.string.paynara_back_to_history))
            }
        }
        return
    }
    Text(stringResource(R.string.paynara_history_title), style = MaterialTheme.typography.titleLarge)
    val history = view.history
    // Attempts left submitted on this phone that the history does not list yet.
    val saved = view.savedAttempts.filter { attempt -> history.orEmpty().none { it.requestId == attempt.requestId } }
    when {
        // historyIssue is checked first. Saved attempts are still listed below a failure or a
        // loading line, because a null history filters none of them out.
        view.historyIssue != null -> Text(stringResource(R.string.paynara_history_failed), color = muted)
        history == null -> Text(stringResource(R.string.qrp_loading), color = muted)
        // The empty text shows only when neither the history nor the saved attempts have anything
        // to list.
        history.isEmpty() && saved.isEmpty() -> Text(stringResource(R.string.paynara_thb_history_empty), color = muted)
    }
    TextButton(onClick = runtime::loadPaynaraHistory, enabled = !busy) {
        // The label reads "load" until a list has arrived, then "refresh".
        Text(stringResource(if (history == null) R.string.paynara_history_load else R.string.paynara_history_refresh))
    }
    // Each card shows the amount in the item's own currency, its confirmation time, the estimated
    // THB settlement, and a badge when the payment was not sent.
    history?.forEach { item ->
        WalletCard {
            Text(item.currency.display(item.amountMinor), style = MaterialTheme.typography.titleMedium)
            Text(officeLocalTime(item.confirmedAt.toString()))
            Text(
                stringResource(R.string.paynara_estimated_total) + ": " +
                    OfficePaynaraTHBProtocol.moneyDisplay(item.estimatedSettlementMinor, "THB"),
                color = muted
            )
            if (item.notSent) Text(stringResource(R.string.paynara_not_sent_badge), color = danger)
            TextButton(onClick = { runtime.readPaynaraHistoryItem(item.requestId) }, enabled = !busy) {
                Text(stringResource(R.string.paynara_history_view_status))
            }
        }
    }
    // A saved attempt shows only its currency's country label, with no amount. Tapping it opens
    // its status like a history item.
    saved.forEach { attempt ->
        TextButton(onClick = { runtime.readPaynaraHistoryItem(attempt.requestId) }, enabled = !busy) {
            Text(stringResource(R.string.paynara_saved_attempt) + " · " + stringResource(attempt.currency.countryLabel))
        }
    }
}

// Status, recipient, amounts and quote of a check or payment.
@Composable
private fun OfficePaynaraResult(result: OfficePaynaraTHBResult, recipient: OfficePaynaraRecipient?) {
    // Two statuses share the review text. Any status not listed here shows as unknown.
    Text(
        stringResource(
            when (result.status) {
                "checked" -> R.string.paynara_checked_badge
                "amount_changed" -> R.string.paynara_thb_amount_changed
                "payment_pending" -> R.string.paynara_thb_pending
                "payment_approved" -> R.string.paynara_thb_approved
                "payment_failed" -> R.string.paynara_thb_failed
                "payment_review", "review_required" -> R.string.paynara_thb_review
                "payment_not_sent" -> R.string.paynara_thb_not_sent
                "check_expired" -> R.string.paynara_thb_expired
                "check_abandoned" -> R.string.paynara_thb_abandoned
                else -> R.string.paynara_thb_unknown
            }
        ),
        style = MaterialTheme.typography.titleMedium
    )
    // A masked routing label takes precedence over any name. Among names, the one passed in for
    // this attempt comes before the provider's recipient.
    val masked = result.maskedRoutingLabel
    val named = recipient ?: result.providerRecipient
    when {
        masked != null -> Text(stringResource(R.string.paynara_masked_routing) + ": " + masked)
        named != null -> Text(
            stringResource(
                if (named.source == OfficePaynaraRecipientSource.QR) R.string.paynara_recipient_from_qr
                else R.string.paynara_recipient_from_provider
            ) + ": " + named.name
        )
        else -> Text(stringResource(R.string.paynara_recipient_missing), color = muted)
    }
    // The requested and checked amounts are shown side by side when both exist, each in the
    // result's currency.
    result.requestedMinor?.let {
        Text(stringResource(R.string.paynara_thb_requested_amount) + ": " + result.currency.display(it))
    }
    result.checkedMinor?.let {
        Text(stringResource(R.string.paynara_thb_checked_amount) + ": " + result.currency.display(it))
    }
    // Quote settlement and fee are always formatted as THB, whatever result.currency is. A missing
    // fee shows the unknown-fee text instead.
    result.quote?.let { quote ->
        Text(stringResource(R.string.paynara_estimated_total) + ": " + OfficePaynaraTHBProtocol.moneyDisplay(quote.settlementMinor, "THB"))
        Text(stringResource(R.string.paynara_rate_value, quote.rate))
        Text(
            quote.reportedFee?.let { stringResource(R.string.paynara_thb_fee_reported) + ": " + OfficePaynaraTHBProtocol.moneyDisplay(it, "THB") }
                ?: stringResource(R.string.paynara_thb_fee_unknown)
        )
        Text(stringResource(R.string.office_expiry, officeLocalTime(quote.expiresAt.toString())))
        Text(stringResource(R.string.paynara_thb_estimate_notice), color = muted)
    }
    // The estimated and actual settlement lines are shown independently of the quote block, in
    // THB, whenever the result carries them.
    result.estimatedSettlementMinor?.let {
        Text(stringResource(R.string.paynara_estimated_total) + ": " + OfficePaynaraTHBProtocol.moneyDisplay(it, "THB"))
    }
    result.actualSettlementMinor?.let {
        Text(stringResource(R.string.paynara_actual_total) + ": " + OfficePaynaraTHBProtocol.moneyDisplay(it, "THB"))
    }
    result.finalRate?.let { Text(stringResource(R.string.paynara_final_rate) + ": " + it) }
}

// A rejected QR is an input issue before any attempt exists.
private fun officePaynaraIssue(issue: String, beforeAttempt: Boolean): Int = when (issue) {
    "storage" -> R.string.paynara_thb_storage
    "input" -> if (beforeAttempt) R.string.paynara_invalid_qr else R.string.paynara_thb_input
    "not_found" -> R.string.paynara_thb_not_found
    "review" -> R.string.paynara_thb_review
    "device_access" -> R.string.paynara_thb_device_needed
    "payment_disabled" -> R.string.paynara_thb_payment_unavailable
    "payment_limit" -> R.string.paynara_thb_limit_reached
    else -> R.string.paynara_thb_unknown
}
