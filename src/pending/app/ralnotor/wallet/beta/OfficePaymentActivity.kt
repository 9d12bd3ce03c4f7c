package app.ralnotor.wallet.beta

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.IntState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Renders the office and wallet screen from the runtime's current view. A null runtime shows only
 * the unavailable text. A pending recovery kit replaces all signed-in content, and the dialogs
 * after the Column are drawn whatever page is open.
 */
@Composable
fun OfficeScreen(
    runtime: OfficeRuntime?,
    onSignIn: () -> Unit,
    onScan: () -> Unit,
    onBack: () -> Unit,
    onOpenDidit: () -> Unit = {},
    onRegister: (String) -> Unit = {},
    onRecover: (String, String) -> Unit = { _, _ -> },
    onPaynaraScan: () -> Unit = {},
    runtimeRevision: IntState? = null
) {
    // Reading the revision makes the screen recompose when the runtime changes.
    runtimeRevision?.intValue
    // Plain remember, not saveable: the counter exists only to force recomposition, so its value
    // is meaningless and may restart at zero.
    var clockTick by remember { mutableIntStateOf(0) }
    val view = runtime?.view()
    var history by rememberSaveable { mutableStateOf(false) }
    var paynaraHistory by rememberSaveable { mutableStateOf(false) }
    var officeMode by rememberSaveable { mutableStateOf(false) }
    var paynaraOpen by rememberSaveable { mutableStateOf(false) }
    // Not saveable, unlike the page flags, so a recreated activity starts with the removal dialog
    // closed.
    var removeDialog by remember { mutableStateOf(false) }
    var settingsPage by rememberSaveable { mutableStateOf(false) }
    // Plain remember on purpose: these fields are refilled from the runtime's input draft by the
    // effect below rather than restored from saved state.
    var amount by remember { mutableStateOf("") }
    var recipient by remember { mutableStateOf("") }
    val draft = runtime?.inputDraft()
    // Keyed on the draft key and recipient only, so a draft whose amount changes while both keys
    // stay equal does not overwrite what the user has typed. A null draft clears both fields.
    LaunchedEffect(draft?.key, draft?.recipient) {
        amount = draft?.amount ?: ""
        recipient = draft?.recipient ?: ""
    }
    val paynaraView = runtime?.paynaraView()
    // False whenever the runtime has no Paynara view, so every walletFlow check also implies the
    // Paynara view exists.
    val walletFlow = paynaraView != null && paynaraView.walletFlow
    // The main wallet screen is the wallet flow with neither the settings page nor office mode
    // open.
    val showingMain = walletFlow && !settingsPage && !officeMode
    // Outside the main wallet screen the clock ticks every second so expiry times stay current.
    LaunchedEffect(runtime, showingMain, settingsPage) {
        // The settings page does not tick either. A key change cancels the running loop and starts
        // a new one, so two loops never run at once.
        if (showingMain || settingsPage) return@LaunchedEffect
        while (true) {
            delay(1000L)
            clockTick++
        }
    }
    // Read so that every tick recomposes the screen.
    clockTick
    // Closes one layer per press, innermost first: settings, then the Paynara panel, office mode,
    // Paynara history, plain history. Only when none is open does back leave the screen.
    val handleBack: () -> Unit = {
        when {
            settingsPage -> { settingsPage = false }
            paynaraOpen -> { paynaraOpen = false }
            officeMode -> { officeMode = false }
            paynaraHistory -> { paynaraHistory = false }
            history -> { history = false }
            else -> onBack()
        }
    }
    // Enabled only while some layer is open, so otherwise the system back gesture goes to the
    // activity. The condition must list exactly the flags handleBack checks before its else
    // branch.
    BackHandler(
        enabled = settingsPage || paynaraOpen || officeMode || paynaraHistory || history,
        onBack = handleBack
    )
    val scroll = rememberScrollState()
    // Any switch of page, tab or Paynara history selection jumps back to the top, so a new page
    // never opens at the previous page's scroll offset.
    LaunchedEffect(settingsPage, officeMode, paynaraOpen, paynaraHistory, history, paynaraView?.historySelected) {
        scroll.scrollTo(0)
    }
    // Inset and keyboard padding come before verticalScroll, so they shrink the viewport. The
    // padding after it applies inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(scroll)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The Paynara header appears only on the main wallet screen. A recovery kit always gets
        // the plain title row so its back button stays visible.
        if (showingMain && view?.recoveryKit == null) {
            OfficePaynaraHeader(handleBack, { settingsPage = true })
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    stringResource(if (settingsPage) R.string.qrp_settings else R.string.office_title),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.headlineSmall
                )
                TextButton(onClick = handleBack) {
                    Text(stringResource(R.string.office_back))
                }
            }
        }
        // Without a runtime nothing below can be read, so only the unavailable notice is shown
        // under the header.
        if (runtime == null) {
            Text(stringResource(R.string.office_unavailable))
        } else {
            val recoveryKit = view?.recoveryKit
            // The recovery kit takes precedence over both the signed-in and signed-out content
            // until the view no longer carries it.
            if (recoveryKit != null) {
                val context = LocalContext.current
                // 1 after a successful copy, -1 after a failed one.
                var copyResult by remember(recoveryKit) { mutableIntStateOf(0) }
                RecoveryInputPrivacy {
                    WalletCard {
                        Text(
                            stringResource(R.string.qrp_recovery_title),
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(stringResource(R.string.qrp_recovery_description))
                        // An empty clearAndSetSemantics drops this text from the accessibility
                        // tree, so screen readers do not read the user id aloud.
                        Text(
                            stringResource(R.string.qrp_recovery_user_id, recoveryKit.userId),
                            modifier = Modifier.clearAndSetSemantics {}
                        )
                        for (code in recoveryKit.codes) {
                            // Each code is kept out of the accessibility tree in the same way as
                            // the user id.
                            Text(code, modifier = Modifier.clearAndSetSemantics {})
                        }
                        OutlinedButton(onClick = {
                            copyResult = if (officeCopyRecoveryKit(context, recoveryKit)) 1 else -1
                        }) {
                            Text(stringResource(R.string.qrp_copy_recovery_kit))
                        }
                        if (copyResult != 0) {
                            Text(
                                stringResource(
                                    if (copyResult > 0) R.string.qrp_recovery_copied else R.string.qrp_copy_failed
                                )
                            )
                        }
                        if (view?.kitRequiresPasskeyLogin == true) {
                            Text(stringResource(R.string.qrp_recovery_login_required))
                        }
                        // The kit stays on screen until the view no longer carries it, whatever
                        // the copy result was.
                        Button(onClick = { runtime.acknowledgeRecoveryCodes() }) {
                            Text(stringResource(R.string.qrp_recovery_saved))
                        }
                    }
                }
            } else if (view != null && view.signedIn) {
                // Access notices apply only to sessions without a device key, and only on the
                // settings page or outside the wallet flow. Other officeAccess values show
                // nothing.
                if (!view.deviceKey && (settingsPage || !walletFlow)) {
                    when (view.officeAccess) {
                        "pending_control" ->
                            Text(stringResource(R.string.qrp_access_pending), color = Muted)
                        "suspended_recovery" ->
                            Text(stringResource(R.string.qrp_access_suspended), color = Muted)
                    }
                }
                // Looks up the device only when none is known, no device issue is reported and
                // nothing is busy.
                val lookupDevice = paynaraView != null && paynaraView.walletFlow &&
                    paynaraView.device == null && !paynaraView.deviceIssue && !view.busy
                // Keyed on the boolean, so the refresh runs each time the condition turns true,
                // including when a busy period ends with still no device and no issue. It does not
                // repeat while the condition stays true.
                LaunchedEffect(lookupDevice) {
                    if (lookupDevice) {
                        runtime.refreshPaynaraDevice()
                    }
                }
                if (!settingsPage) {
                    if (showingMain && paynaraView != null) {
                        OfficePaynaraTabs(paynaraHistory, { paynaraHistory = false }, { paynaraHistory = true })
                        val device = paynaraView.device
                        // The Paynara panel and history need a known, approved device. Otherwise
                        // the access view offers a path to settings.
                        if (device != null && device.approved) {
                            if (paynaraHistory) {
                                OfficePaynaraHistory(runtime, paynaraView, view.busy)
                            } else {
                                OfficePaynaraPanel(runtime, paynaraView, view.busy, onPaynaraScan)
                            }
                        } else {
                            OfficePaynaraAccess(paynaraView, { settingsPage = true })
                        }
                    } else {
                        // Outside the wallet flow Paynara is a toggle inside the office page, and
                        // opening or closing it also leaves history.
                        if (paynaraView != null && !paynaraView.walletFlow) {
                            TextButton(
                                onClick = {
                                    paynaraOpen = !paynaraOpen
                                    history = false
                                },
                                enabled = !view.busy
                            ) {
                                Text(
                                    stringResource(
                                        if (paynaraOpen) R.string.office_back else R.string.paynara_thb_title
                                    )
                                )
                            }
                            if (paynaraOpen) {
                                OfficePaynaraPanel(runtime, paynaraView, view.busy, onPaynaraScan)
                                // Returns from the Column content only, so the chips, profile and
                                // order sections are skipped while the panel is open. The dialogs
                                // after the Column still render.
                                return@Column
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FilterChip(
                                selected = !history,
                                onClick = { history = false },
                                label = { Text(stringResource(R.string.qrp_pay_tab)) }
                            )
                            // History cannot be entered while busy, but the payments chip stays
                            // enabled, so the user can always leave history.
                            FilterChip(
                                selected = history,
                                onClick = { history = true },
                                label = { Text(stringResource(R.string.qrp_history_tab)) },
                                enabled = !view.busy
                            )
                            TextButton(onClick = { settingsPage = true }) {
                                Text(stringResource(R.string.qrp_settings))
                            }
                        }
                        val profileView = runtime.profileView()
                        if (history) {
                            OfficeHistorySection(runtime, view, profileView, { history = false })
                        } else {
                            OfficeProfileSection(runtime, view, profileView, onOpenDidit)
                            if (view.actionFailed) {
                                Text(stringResource(R.string.qrp_action_access_changed), color = Muted)
                            }
                            val profile = profileView?.profile
                            // With no profile view or no profile the stage is null. Then neither
                            // the company cards nor the methods-unavailable notice appear.
                            val stage = if (profileView != null && profile != null) {
                                officeProfileStage(
                                    profile,
                                    view.didit,
                                    profileView.identityReady,
                                    runtime.registrationAttempted()
                                )
                            } else {
                                null
                            }
                            // A context without a choices list yields no choices. Choices the
                            // runtime refuses are dropped before both the cards and the emptiness
                            // check.
                            val choices = (view.context?.objects("choices") ?: emptyList())
                                .filter { runtime.canChooseCompany(it) }
                            // Company cards are offered only before a company is chosen.
                            if (stage == QrPaymentsStage.READY && view.choice == null) {
                                for (choice in choices) {
                                    // A choice without a presentation is skipped silently rather
                                    // than drawn half-filled.
                                    val presentation = runtime.companyPresentation(choice) ?: continue
                                    QrCompanyMethodCard(
                                        presentation,
                                        view.choice == choice,
                                        runtime.clockNow(),
                                        view.busy
                                    ) { runtime.chooseCompany(choice) }
                                }
                            }
                            // Suppressed while busy, so the notice does not flash while choices
                            // are still loading.
                            if (stage == QrPaymentsStage.READY && choices.isEmpty() && !view.busy) {
                                Text(stringResource(R.string.qrp_methods_unavailable), color = Muted)
                            }
                            val intent = view.intent
                            when (officeScanEntry(view, profileView)) {
                                OfficeScanEntry.SCAN -> {
                                    // Scanning stays blocked while the next-order block is
                                    // UNSETTLED or HISTORY_FULL, and while the runtime is busy.
                                    Button(
                                        onClick = onScan,
                                        modifier = Modifier.fillMaxWidth(),
                                        enabled = !view.busy && view.qrBlock !in setOf(
                                            OfficeNextOrderBlock.UNSETTLED,
                                            OfficeNextOrderBlock.HISTORY_FULL
                                        )
                                    ) {
                                        Text(stringResource(R.string.office_scan))
                                    }
                                }
                                OfficeScanEntry.WAIT -> {
                                    Text(stringResource(R.string.qrp_scan_access_loading), color = Muted)
                                }
                                OfficeScanEntry.REFRESH -> {
                                    Text(stringResource(R.string.qrp_scan_access_unavailable), color = Muted)
                                    OutlinedButton(
                                        onClick = { runtime.refreshProfile() },
                                        modifier = Modifier.fillMaxWidth()
                                    ) {
                                        Text(stringResource(R.string.qrp_refresh_access))
                                    }
                                }
                                OfficeScanEntry.NONE -> Unit
                            }
                            if (intent != null) {
                                WalletCard {
                                    Text(
                                        intent.choice.string("organizationLabel"),
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                    // Reading needs readyToRead as well as an idle runtime.
                                    Button(
                                        onClick = { runtime.readIntent(intent) },
                                        enabled = !view.busy && view.readyToRead
                                    ) {
                                        Text(stringResource(R.string.office_read))
                                    }
                                    val snapshot = intent.snapshot
                                    // Hidden while busy, so a retry in progress does not show the
                                    // previous failure.
                                    if (view.operationReadFailed && !view.busy) {
                                        Text(
                                            stringResource(
                                                if (intent.family == "resolve") R.string.qrp_resolve_read_failed
                                                else R.string.qrp_operation_read_failed
                                            )
                                        )
                                    }
                                    // Without a snapshot, a busy runtime means the read is still
                                    // running. An idle one means the outcome is unknown.
                                    if (snapshot == null) {
                                        Text(
                                            stringResource(
                                                if (view.busy) R.string.qrp_operation_reading
                                                else R.string.office_uncertain
                                            )
                                        )
                                    } else if (intent.family == "resolve") {
                                        val resolution = snapshot.nullableObject("resolution")
                                        // A resolve snapshot without a resolution shows only a
                                        // stage message. Any stage not listed falls back to the
                                        // unknown text.
                                        if (resolution == null) {
                                            Text(
                                                stringResource(
                                                    when (officeResolveStage(snapshot, view.busy)) {
                                                        OfficeResolveStage.READING -> R.string.qrp_resolving
                                                        OfficeResolveStage.REJECTED -> R.string.qrp_resolution_rejected
                                                        OfficeResolveStage.EXPIRED -> R.string.qrp_resolution_expired
                                                        else -> R.string.qrp_resolution_unknown
                                                    }
                                                )
                                            )
                                        } else {
                                            Text(
                                                resolution.obj("recipient").string("name"),
                                                style = MaterialTheme.typography.titleMedium
                                            )
                                            OfficeInputs(
                                                resolution,
                                                view.choice,
                                                amount,
                                                { amount = it },
                                                recipient,
                                                { recipient = it }
                                            )
                                            // Continuing needs a chosen company, a snapshot status
                                            // of "resolved" and no required review.
                                            Button(
                                                onClick = { runtime.resolve(intent, amount, recipient) },
                                                enabled = !view.busy && view.choice != null &&
                                                    snapshot.string("status") == "resolved" &&
                                                    !snapshot.obj("review").bool("required")
                                            ) {
                                                Text(stringResource(R.string.office_quote))
                                            }
                                        }
                                    } else if (snapshot.string("kind") == "preparation") {
                                        Text(
                                            stringResource(
                                                when {
                                                    // A rejected quote is reported even while busy. Only
                                                    // otherwise does busy show the preparing text.
                                                    snapshot.obj("preparation").string("status") == "quote_rejected" ->
                                                        R.string.qrp_quote_failed
                                                    view.busy -> R.string.office_preparing
                                                    else -> R.string.qrp_quote_unknown
                                                }
                                            )
                                        )
                                    } else {
                                        val order = snapshot.obj("order")
                                        val quote = order.obj("quote")
                                        Text(
                                            quote.obj("merchant").string("name"),
                                            style = MaterialTheme.typography.titleLarge
                                        )
                                        Text(stringResource(R.string.office_payee, moneyDisplay(quote.obj("payee"))))
                                        Text(
                                            stringResource(
                                                R.string.office_estimate,
                                                moneyDisplay(quote.obj("companyEstimate"), 2)
                                            )
                                        )
                                        Text(
                                            stringResource(
                                                R.string.office_cap,
                                                moneyDisplay(quote.obj("companyMaxCost"), 6, true)
                                            )
                                        )
                                        for (fee in quote.objects("fees")) {
                                            Text(
                                                stringResource(
                                                    R.string.qrp_fee_line,
                                                    moneyDisplay(fee.obj("money")),
                                                    stringResource(
                                                        if (fee.bool("includedInCompanyEstimate")) R.string.office_included
                                                        else R.string.office_extra
                                                    )
                                                )
                                            )
                                        }
                                        Text(
                                            stringResource(
                                                R.string.office_expiry,
                                                officeLocalTime(quote.string("expiresAt"))
                                            )
                                        )
                                        OfficeOrderStatus(order)
                                        // Keyed on quote id and revision, so a refreshed or
                                        // revised quote opens with exact amounts collapsed.
                                        var exactAmounts by remember(quote.string("id"), quote.string("revision")) {
                                            mutableStateOf(false)
                                        }
                                        TextButton(onClick = { exactAmounts = !exactAmounts }) {
                                            Text(stringResource(R.string.qrp_exact_amounts))
                                        }
                                        if (exactAmounts) {
                                            Text(
                                                stringResource(
                                                    R.string.office_estimate,
                                                    exactMoneyDisplay(quote.obj("companyEstimate"))
                                                )
                                            )
                                            Text(
                                                stringResource(
                                                    R.string.office_cap,
                                                    exactMoneyDisplay(quote.obj("companyMaxCost"))
                                                )
                                            )
                                            for (fee in quote.objects("fees")) {
                                                Text(exactMoneyDisplay(fee.obj("money")))
                                            }
                                        }
                                        val financial = view.financial
                                        if (view.busy && financial != null && financial.canPrepareReview) {
                                            Text(stringResource(R.string.qrp_review_checking), color = Muted)
                                        }
                                        // Any problem code not listed is shown as an access
                                        // change.
                                        financial?.reviewProblem?.let { problem ->
                                            Text(
                                                stringResource(
                                                    when (problem) {
                                                        "server_blocked" -> R.string.qrp_review_server_blocked
                                                        "terms_changed" -> R.string.qrp_review_terms_changed
                                                        "read_failed" -> R.string.qrp_review_read_failed
                                                        "quote_expired" -> R.string.qrp_quote_expired
                                                        else -> R.string.qrp_review_access_changed
                                                    }
                                                ),
                                                color = Muted
                                            )
                                        }
                                        // Review and editing are offered only while nothing is
                                        // saved and acceptedAt is the ONull instance itself. The
                                        // identity check means any other value counts as accepted.
                                        if (financial?.saved == null && order.get("acceptedAt") === ONull) {
                                            if (financial != null && financial.canPrepareReview) {
                                                Button(
                                                    onClick = { runtime.prepareReview(intent) },
                                                    enabled = !view.busy
                                                ) {
                                                    Text(stringResource(R.string.qrp_review_payment))
                                                }
                                            }
                                            val canUpdate = order.strings("availableActions").any {
                                                it in setOf("refresh_quote", "resolve_requirements")
                                            }
                                            // Editing also resets when the quote id or revision
                                            // changes, so a new quote starts in read-only form.
                                            var editing by remember(quote.string("id"), quote.string("revision")) {
                                                mutableStateOf(false)
                                            }
                                            if (canUpdate && !editing) {
                                                TextButton(onClick = { editing = true }, enabled = !view.busy) {
                                                    Text(stringResource(R.string.qrp_edit_quote))
                                                }
                                            }
                                            // Inputs appear only while no treasury reservation
                                            // exists and no review is required, even when an
                                            // update action is available.
                                            if (canUpdate && editing &&
                                                order.obj("treasury").get("reservation") === ONull &&
                                                !order.obj("review").bool("required")
                                            ) {
                                                OfficeInputs(
                                                    order.obj("resolution"),
                                                    view.choice,
                                                    amount,
                                                    { amount = it },
                                                    recipient,
                                                    { recipient = it }
                                                )
                                                OutlinedButton(
                                                    onClick = { runtime.updateRequirements(intent, amount, recipient) },
                                                    enabled = !view.busy && view.choice != null &&
                                                        order.strings("availableActions").any {
                                                            it in setOf("refresh_quote", "resolve_requirements")
                                                        }
                                                ) {
                                                    Text(stringResource(R.string.office_refresh))
                                                }
                                            }
                                        }
                                        if (financial != null && financial.uncertain) {
                                            Text(stringResource(R.string.qrp_payment_unknown))
                                        }
                                    }
                                }
                                // A resolve continuation takes precedence over the next-order
                                // block and offers only a new QR.
                                if (officeOfferResolveContinuation(view)) {
                                    OutlinedButton(onClick = { runtime.newQr() }, enabled = !view.busy) {
                                        Text(stringResource(R.string.office_new_qr))
                                    }
                                    if (view.busy) {
                                        Text(stringResource(R.string.qrp_operation_reading), color = Muted)
                                    }
                                } else if (view.nextOrder != null) {
                                    // For a resolve intent the next step is a fresh QR, while
                                    // other families continue with nextQr. Any block other than
                                    // READY asks the user to read first.
                                    if (view.nextOrder == OfficeNextOrderBlock.READY) {
                                        OutlinedButton(
                                            onClick = {
                                                if (intent.family == "resolve") {
                                                    runtime.newQr()
                                                } else {
                                                    runtime.nextQr()
                                                }
                                            },
                                            enabled = !view.busy
                                        ) {
                                            Text(stringResource(R.string.office_new_qr))
                                        }
                                    } else {
                                        Text(stringResource(R.string.qrp_read_before_next), color = Muted)
                                    }
                                } else {
                                    TextButton(onClick = { runtime.newQr() }, enabled = !view.busy) {
                                        Text(stringResource(R.string.office_new_qr))
                                    }
                                }
                            }
                            // The current intent is left out of the pending list. With no intent,
                            // intent?.localId is null, so every entry with a non-null localId is
                            // listed.
                            if (view.recoverable.any { it.localId != intent?.localId }) {
                                Text(
                                    stringResource(R.string.qrp_local_pending),
                                    style = MaterialTheme.typography.titleMedium
                                )
                                for (saved in view.recoverable.filter { it.localId != intent?.localId }) {
                                    TextButton(
                                        onClick = { runtime.recoverIntent(saved) },
                                        enabled = !view.busy && view.readyToRead
                                    ) {
                                        // The label joins the organization and the saved kind with
                                        // a middle dot.
                                        Text(
                                            saved.choice.string("organizationLabel") + " \u00b7 " +
                                                stringResource(
                                                    if (saved.family == "resolve") R.string.office_saved_qr
                                                    else R.string.office_saved_quote
                                                )
                                        )
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The settings page content. Sessions holding a device key see neither the
                    // profile section nor the open and remove actions.
                    Text(stringResource(R.string.office_wallet_optional), color = Muted)
                    if (!view.deviceKey) {
                        OfficeProfileSection(runtime, view, runtime.profileView(), onOpenDidit, true)
                    }
                    if (paynaraView != null && paynaraView.walletFlow) {
                        OfficePaynaraDeviceSettings(runtime, paynaraView, view.busy)
                    }
                    // Office mode is set only within the wallet flow. Outside it the office page
                    // is already the default, so clearing the other flags is enough. Disabled
                    // while an intent is open.
                    if (!view.deviceKey) {
                        TextButton(
                            onClick = {
                                settingsPage = false
                                history = false
                                paynaraHistory = false
                                officeMode = walletFlow
                            },
                            enabled = !view.busy && view.intent == null
                        ) {
                            Text(stringResource(R.string.qrp_switch_profile))
                        }
                    }
                    if (!view.deviceKey) {
                        TextButton(onClick = { removeDialog = true }, enabled = !view.busy) {
                            Text(stringResource(R.string.office_remove_account))
                        }
                    }
                    // Signs out and clears the page flags before handing over to sign-in, so the
                    // next account starts on the default page.
                    TextButton(
                        onClick = {
                            runtime.signOut()
                            settingsPage = false
                            paynaraHistory = false
                            officeMode = false
                            onSignIn()
                        },
                        enabled = !view.busy
                    ) {
                        Text(stringResource(R.string.qrp_switch_account))
                    }
                    TextButton(onClick = {
                        runtime.signOut()
                        settingsPage = false
                        paynaraHistory = false
                        officeMode = false
                    }) {
                        Text(stringResource(R.string.office_sign_out))
                    }
                }
            } else {
                // Reached when the view is null or not signed in. The view is passed as it is,
                // null included.
                OfficeSignIn(
                    view,
                    onSignIn,
                    onRegister,
                    onRecover,
                    runtime::retrySavedSession,
                    { runtime.startDeviceKeyLogin() }
                )
            }
        }
    }
    // Drawn only while still signed in with a runtime. The flag is cleared before removeAccount
    // runs, so the dialog closes even if removal changes the view.
    if (removeDialog && view != null && view.signedIn && runtime != null) {
        AlertDialog(
            onDismissRequest = { removeDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        removeDialog = false
                        runtime.removeAccount()
                    },
                    enabled = !view.busy
                ) {
                    Text(stringResource(R.string.remove_9469a))
                }
            },
            dismissButton = {
                TextButton(onClick = { removeDialog = false }) {
                    Text(stringResource(R.string.cancel_c0774))
                }
            },
            title = { Text(stringResource(R.string.office_remove_account)) },
            text = { Text(stringResource(R.string.office_remove_account_text)) }
        )
    }
    // Shown whenever the view carries a consent, on any page. Dismissing it by tapping outside
    // declines the consent just as Cancel does.
    view?.didit?.consent?.let { consent ->
        AlertDialog(
            onDismissRequest = { runtime?.dismissDiditCreate(consent) },
            confirmButton = {
                Button(
                    onClick = { runtime?.confirmDiditCreate(consent) },
                    enabled = view?.busy != true
                ) {
                    Text(stringResource(R.string.office_didit_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { runtime?.dismissDiditCreate(consent) }) {
                    Text(stringResource(R.string.office_didit_cancel))
                }
            },
            title = { Text(stringResource(R.string.office_didit_consent_title)) },
            text = {
                Column {
                    Text(consent.label)
                    Text(stringResource(R.string.office_didit_consent_text))
                }
            }
        )
    }
    // The confirmation dialog appears only when both the quote and the company presentation
    // resolve. Otherwise nothing is drawn for it.
    view?.financial?.confirmation?.let { confirmation ->
        val quotePresentation = runtime?.quotePresentation(confirmation)
        val companyPresentation = runtime?.companyPresentation(confirmation.choice)
        if (quotePresentation != null && companyPresentation != null && runtime != null) {
            QrPaymentConfirmation(
                quotePresentation,
                view?.busy == true,
                runtime.clockNow(),
                companyPresentation,
                { runtime.dismissAccept(confirmation) },
                { runtime.confirmAccept(confirmation) }
            )
        }
    }
}
