/*
 * Renders the unlocked wallet in Compose. WalletHome keeps a saved view name and switches among
 * the home balances, the activity list, profile settings, three settings pages and the send flow.
 * The passed-in controllers own the data: reads supplies balances and rates, and transfers holds
 * the draft preview, submitted entries and their checks, while these screens show that state and
 * call back. While the screen is at least STARTED, a loop asks transfers for an entry to inspect
 * once a second. SendScreen shows a submitted transfer, a review preview or the editable draft, in
 * that priority, and TransferProgress, TransferFee and TransferRecovery render one submitted
 * entry.
 */
package app.ralnotor.wallet.beta

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/** Copies text that is not secret, such as an address or a transaction id. */
internal fun copyPublic(context: Context, label: String, text: String) {
    // With no clipboard service nothing is copied, but the toast below is shown regardless; its
    // text comes from WalletLanguages resources.
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, text))
    Toast.makeText(context, WalletLanguages.resources(context).getString(R.string.copied_07e04), Toast.LENGTH_SHORT).show()
}

/**
 * Disabled while state.loading, and the label switches to the updating text, so the button cannot
 * start a second refresh while one is loading.
 */
@Composable
internal fun RefreshButton(state: WalletReadState, reads: WalletReadController) {
    TextButton({ reads.refresh(manual = true) }, enabled = !state.loading) {
        Text(stringResource(if (state.loading) R.string.updating_6ccb3 else R.string.refresh_ec0dd), color = navy)
    }
}

/** The unlocked wallet: Home, Activity and Profile, with Send and the settings pages inside them. */
@Composable
internal fun WalletHome(
    controller: WalletSetupController,
    authenticator: WalletAuthenticator,
    reads: WalletReadController,
    transfers: WalletTransferController,
    state: WalletLabState.Ready,
    currency: String,
    handled: MutableIntState,
    onCurrency: (String) -> Unit,
) {
    val owner = state.descriptor.address
    // Null when the authenticator is not a WalletNotificationHost; activityRequest then reads 0.
    val notifications = authenticator as? WalletNotificationHost
    // view is saved state, so the open page survives configuration changes.
    var view by rememberSaveable { mutableStateOf("home") }
    // A notification tap raises activityRequest; each new value opens Activity once, counted by the caller across locks.
    var handledRequest by handled
    val activityRequest = notifications?.activityRequest ?: 0
    // Keyed on the request value, and comparing with the caller-held count stops an already
    // handled request from reopening Activity. Example: with handled=3, request 3 changes nothing,
    // while request 4 sets handled to 4 and opens Activity.
    LaunchedEffect(activityRequest) {
        if (activityRequest > handledRequest) {
            handledRequest = activityRequest
            view = "activity"
        }
    }
    // Submitted transfers are checked automatically while the wallet is on screen.
    val lifecycleOwner = LocalLifecycleOwner.current
    var started by remember { mutableStateOf(false) }
    DisposableEffect(lifecycleOwner) {
        // The observer recomputes started on every lifecycle event, so it turns false after
        // ON_STOP and true again after ON_START.
        val observer = LifecycleEventObserver { source, _ -> started = source.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned WalletHomeScreenDispose is what runs when the effect leaves composition or
        // lifecycleOwner changes.
        WalletHomeScreenDispose(lifecycleOwner, observer)
    }
    // The polling effect exists only while started is true; when it turns false the LaunchedEffect
    // leaves composition and its loop is cancelled. Keying on owner restarts it for a different
    // address.
    if (started) LaunchedEffect(owner) {
        while (true) {
            // Each tick checks at most the single entry nextInspection returns, as a non-manual
            // check.
            transfers.nextInspection(owner)?.let { transfers.checkStatus(it, manual = false) }
            delay(1_000L)
        }
    }
    // WalletSendDraft(owner, 0) is used only when no saved draft exists; WalletSendDraft.Saver
    // restores it otherwise.
    var draft by rememberSaveable(stateSaver = WalletSendDraft.Saver) { mutableStateOf(WalletSendDraft(owner, 0)) }
    // The draft is replaced only when newDraft returns one; on null the previous draft is kept and
    // Send still opens.
    val openSend = {
        transfers.newDraft(owner)?.let { draft = it }
        view = "send"
    }
    // "home" and any unmatched name reach the else branch and show HomeView under the chips.
    when (view) {
        "send" -> SendScreen(authenticator, reads, transfers, owner, state.backupVerified, currency, draft, { draft = it }) { view = "home" }
        "currency", "language", "smallTransfers" -> {
            // The back button always returns to profile; currency and small-transfer settings also
            // return there after their callback, but language settings do not.
            TextButton({ view = "profile" }, content = ComposableSingletonsWalletHomeScreenKt.backLabel)
            // If the authenticator is not a WalletLanguageHost, the language page shows only the
            // back button.
            when (view) {
                "currency" -> WalletCurrencySettings(currency) { onCurrency(it); view = "profile" }
                "language" -> (authenticator as? WalletLanguageHost)?.let { WalletLanguageSettings(it) }
                else -> SmallTransferSettings { view = "profile" }
            }
        }
        else -> {
            ProfileSwitcher(authenticator, controller, transfers)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("home" to R.string.home_d2187, "activity" to R.string.activity_8df29, "profile" to R.string.profile_96ad4).forEach { (name, label) ->
                    FilterChip(view == name, { view = name }, label = { Text(stringResource(label)) })
                }
            }
            controller.notice?.let { Detail(it) }
            // The backup reminder shows on the home, activity and profile pages until
            // state.backupVerified is true.
            if (!state.backupVerified) WalletCard {
                Text(stringResource(R.string.backup_not_completed_c972d), color = danger, fontWeight = FontWeight.SemiBold)
                Detail(stringResource(R.string.record_and_verify_your_recovery_phrase_fd340))
                PrimaryButton(stringResource(R.string.complete_backup_f25ae)) { controller.revealBackup(authenticator) }
            }
            // ActivityList gets null as its fourth argument here; its callback opens the
            // small-transfer settings.
            when (view) {
                "activity" -> ActivityList(reads.state, owner, reads, null, transfers, { view = "smallTransfers" }, currency)
                "profile" -> WalletProfile(controller, authenticator, state, currency) { view = it }
                else -> HomeView(reads, owner, currency, openSend) { view = "activity" }
            }
        }
    }
}

@Composable
private fun HomeView(reads: WalletReadController, owner: String, currency: String, onSend: () -> Unit, onActivity: () -> Unit) {
    val context = LocalContext.current
    val read = reads.state
    // snapshot is null until rates first load; the fiat and 24h lines are then left out.
    val snapshot = read.rates.value
    WalletCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.your_assets_a4106), color = deepNavy, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            RefreshButton(read, reads)
        }
        listOf(TronAsset.TRX to read.trx, TronAsset.USDT to read.usdt).forEach { (asset, balance) ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                WalletCoinIcon(asset)
                Text(asset.name, Modifier.weight(1f), color = deepNavy, fontWeight = FontWeight.SemiBold)
                Column(horizontalAlignment = Alignment.End) {
                    // A balance not yet loaded shows an ellipsis in place of the amount.
                    Text(balance.value?.let { "${tokenAmount(it.units)} ${asset.name}" } ?: "…", color = deepNavy, fontWeight = FontWeight.SemiBold)
                    // Fiat needs a loaded balance; the price is looked up by asset name, then
                    // currency, and may be null when passed to feeFiatText.
                    val fiat = balance.value?.let { feeFiatText(it.units, snapshot?.prices?.get(asset.name)?.get(currency), currency) }
                    // A value from a stale snapshot, or shown while the latest rates read has an
                    // error, is labelled as last known.
                    fiat?.let { Detail(if (snapshot?.stale == true || read.rates.error != null) stringResource(R.string.last_known_value_5c201, it) else it) }
                    // toPlainString keeps the change out of exponent form, so 1.5E+1 shows as 15.
                    snapshot?.changes?.get(asset.name)?.get(currency)?.let { Detail(stringResource(R.string.text_24h_e93e0, "${it.toPlainString()}%")) }
                }
            }
        }
        when {
            // The first match wins: no snapshot while loading shows the loading text; no snapshot
            // otherwise, or any rates error even with an old snapshot, shows the retrying text; a
            // good snapshot shows nothing.
            snapshot == null && read.ratesLoading -> Detail(stringResource(R.string.loading_exchange_rates_2ebd1))
            snapshot == null || read.rates.error != null -> Detail(stringResource(R.string.rates_unavailable_retrying_automatically_bd5d9))
        }
        // The update time comes from the TRX balance only; with no trx.updatedAt the label has no
        // time.
        Detail(stringResource(if (read.loading) R.string.updating_6ccb3 else R.string.updated_ccdf0) + (read.trx.updatedAt?.let { " " + shortTimeLabel(it) } ?: ""))
        TextButton({ openRateSource(context) }) { Text(stringResource(R.string.current_rates_live_coin_watch_6c3dd), color = navy, fontSize = 12.sp) }
    }
    read.notice?.let { Detail(it) }
    // Comparing with false means an unloaded balance shows no note; only a loaded balance with
    // activated=false does.
    if (read.trx.value?.activated == false) Detail(stringResource(R.string.your_tron_address_is_not_activated_7f5a8))
    WalletCard {
        Text(stringResource(R.string.receive_98dda), color = deepNavy, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Detail(stringResource(R.string.tron_address_8b55d))
        Text(owner, color = deepNavy)
        Detail(stringResource(R.string.one_address_for_trx_and_usdt_2282c))
        Detail(stringResource(R.string.use_the_tron_network_trc_20_4db58))
        TextButton({ copyPublic(context, WalletLanguages.resources(context).getString(R.string.tron_address_8b55d), owner) }) {
            Text(stringResource(R.string.copy_public_address_55456), color = navy)
        }
    }
    PrimaryButton(stringResource(R.string.send_31d32), onClick = onSend)
    SecondaryButton(stringResource(R.string.view_activity_2d486), onClick = onActivity)
}

@Composable
private fun WalletProfile(
    controller: WalletSetupController,
    authenticator: WalletAuthenticator,
    state: WalletLabState.Ready,
    currency: String,
    onOpen: (String) -> Unit,
) {
    val context = LocalContext.current
    // Plain remember, so the about dialog does not survive a configuration change.
    var about by remember { mutableStateOf(false) }
    WalletCard {
        TextButton({ onOpen("currency") }) { Text(stringResource(R.string.display_currency_872f5), fontWeight = FontWeight.SemiBold) }
        Detail(currency)
    }
    (authenticator as? WalletLanguageHost)?.let { language ->
        WalletCard {
            // This card exists only when the authenticator is a WalletLanguageHost.
            TextButton({ onOpen("language") }) { Text(stringResource(R.string.language_title), fontWeight = FontWeight.SemiBold) }
            Detail(walletLanguageName(language.walletLanguage))
        }
    }
    (authenticator as? WalletNotificationHost)?.let { host ->
        val settings = host.notificationSettings
        // This card exists only when the authenticator is a WalletNotificationHost;
        // WalletNotificationSetter(host) receives each switch toggle.
        WalletCard {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.notifications_bf6b9), Modifier.weight(1f), color = deepNavy, fontWeight = FontWeight.SemiBold)
                Switch(settings.enabled, WalletNotificationSetter(host))
            }
            // wanted and allowed are separate flags, and the Android-settings note appears only
            // when wanted is true but allowed is false.
            if (settings.wanted && !settings.allowed) Detail(stringResource(R.string.off_in_android_settings_fe70c))
            Detail(stringResource(R.string.background_updates_can_arrive_later_8bfe1))
        }
    }
    SmallTransferPreference { onOpen("smallTransfers") }
    WalletCard {
        Text(stringResource(R.string.recovery_27e3b), color = deepNavy, fontWeight = FontWeight.SemiBold)
        Detail(stringResource(if (state.backupVerified) R.string.recovery_phrase_backup_verified_5e12d else R.string.backup_not_completed_c972d))
        TextButton({ controller.revealBackup(authenticator) }) { Text(stringResource(R.string.show_recovery_phrase_170f8)) }
    }
    SecondaryButton(stringResource(R.string.lock_wallet_bbc6c)) { controller.lockWallet() }
    TextButton({ about = true }, content = ComposableSingletonsWalletHomeScreenKt.aboutLabel)
    // Dismiss and cancel only clear about; the website button opens the site and leaves the dialog
    // open.
    if (about) AlertDialog(
        { about = false },
        { TextButton({ openWalletWebsite(context) }, content = ComposableSingletonsWalletHomeScreenKt.walletWebsiteLabel) },
        dismissButton = { TextButton({ about = false }, content = ComposableSingletonsWalletHomeScreenKt.cancelLabel) },
        title = { Text(stringResource(R.string.wallet_lab_f512a)) },
        text = {
            Image(painterResource(R.drawable.brand_qr_front), stringResource(R.string.qr_code_for_the_ralnotor_website_424e8), Modifier.size(160.dp))
        },
    )
}

@Composable
private fun SendScreen(
    authenticator: WalletAuthenticator,
    reads: WalletReadController,
    transfers: WalletTransferController,
    owner: String,
    backupVerified: Boolean,
    currency: String,
    draft: WalletSendDraft,
    onDraft: (WalletSendDraft) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scanner = authenticator as? WalletScanner
    // The asset is saved apart from the draft, so it survives configuration changes on its own.
    var asset by rememberSaveable { mutableStateOf(TronAsset.TRX) }
    var qrNotice by remember { mutableStateOf<WalletText?>(null) }
    val qrScan = remember { WalletQrDraftScan() }
    val attached = remember { mutableStateOf(true) }
    // attached starts true and is handed to SendScreenDispose together with qrScan; scanState
    // reads attached.value when it runs.
    DisposableEffect(qrScan) { SendScreenDispose(qrScan, attached) }
    // Holds a QR result that still needs an asset picked; while it is non-null the asset dialog
    // below is shown.
    val choice = remember { mutableStateOf<WalletQrAssetChoice?>(null) }
    // Reads the draft and asset as they are when a result arrives.
    val scanState = { WalletQrScanState(draft, owner, transfers.submissionRevision(owner), asset, attached.value, transfers.sendingBusy) }
    // Apply stores the draft, switches asset only when the result names one, marks the draft
    // changed and clears the QR notice; Ignored changes nothing.
    val apply = { result: WalletQrScanResult ->
        when (result) {
            is WalletQrScanResult.Apply -> {
                onDraft(result.draft)
                result.asset?.let { asset = it }
                transfers.draftChanged()
                qrNotice = null
            }
            is WalletQrScanResult.ChooseAsset -> choice.value = result.choice
            WalletQrScanResult.Invalid -> qrNotice = walletText(R.string.payment_qr_invalid)
            WalletQrScanResult.Ignored -> Unit
        }
    }
    // Recipient, paste and amount edits go through here, which stores the new draft and then calls
    // transfers.draftChanged.
    val edit = { next: WalletSendDraft ->
        onDraft(next)
        transfers.draftChanged()
    }
    TextButton(onClose, content = ComposableSingletonsWalletHomeScreenKt.backLabel)
    Text(stringResource(R.string.send_31d32), color = deepNavy, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
    val preview = transfers.preview
    // When displayed is non-null it outranks any preview and the editor in the when below.
    val displayed = transfers.displayed(owner, draft.separateFrom)
    when {
        displayed != null -> WalletCard {
            Text(stringResource(R.string.transfer_07918), color = deepNavy, fontWeight = FontWeight.SemiBold)
            // Amounts are stored as base-unit strings; "2500000" shows as 2.5.
            Text("${tokenAmount(parseUnits(displayed.amount))} ${displayed.asset}", color = deepNavy, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Detail(stringResource(R.string.recipient_n_ntransaction_id_n_3c62b, displayed.to, displayed.id))
            // The broadcast warning shows only for the entry whose id equals broadcastingId.
            if (transfers.broadcastingId == displayed.id) {
                Detail(stringResource(R.string.sending_to_tron_24925))
                Detail(stringResource(R.string.do_not_close_the_app_7814d))
            }
            TransferProgress(displayed, transfers.isChecking(displayed.id))
            TransferFee(displayed, reads.state.rates, currency)
            if (!displayed.terminal) Detail(stringResource(R.string.checks_automatically_while_this_wallet_is_c4b33))
            TransferRecovery(displayed, transfers)
            transfers.notice?.let { Detail(it) }
            if (displayed.terminal) {
                // Both buttons dismiss the finished entry first; New transfer then loads a fresh
                // draft if newDraft returns one, and Done closes Send.
                PrimaryButton(stringResource(R.string.new_transfer_b6c6a)) {
                    transfers.dismissCompleted()
                    transfers.newDraft(owner)?.let(onDraft)
                }
                SecondaryButton(stringResource(R.string.done_16552)) {
                    transfers.dismissCompleted()
                    onClose()
                }
            }
        }
        preview != null -> {
            Text(stringResource(R.string.review_transfer_33e50), color = deepNavy, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Detail(stringResource(R.string.check_the_recipient_address_the_fee_dd2d6))
            WalletCard {
                Detail(stringResource(R.string.check_the_full_address_below_f21e7))
                Text(preview.intent.recipientAddress, color = deepNavy)
                Text("${tokenAmount(parseUnits(preview.intent.amountUnits))} ${preview.intent.assetId}", color = deepNavy, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                WalletFeeSummary(preview, reads.state.rates, currency)
            }
            // Evaluated against the clock on each recomposition; expiresAt equal to now already
            // counts as expired, which disables Confirm and shows the expiry note.
            val expired = preview.expiresAt <= System.currentTimeMillis()
            if (expired) Detail(stringResource(R.string.fee_estimate_expired_review_the_transfer_2cfcc))
            transfers.notice?.let { Detail(it) }
            PrimaryButton(stringResource(R.string.confirm_send_356d5), enabled = !transfers.sendingBusy && !expired) { transfers.confirm(authenticator) }
            SecondaryButton(stringResource(R.string.edit_transfer_ca98e)) { transfers.cancelPreview() }
        }
        else -> {
            // Transfers open when this draft began stay in Activity; they do not hold this one back.
            if (transfers.submitted.any { it.id in draft.separateFrom && !it.terminal }) WalletCard {
                Text(stringResource(R.string.previous_transfer_saved_a4732), color = deepNavy, fontWeight = FontWeight.SemiBold)
                Detail(stringResource(R.string.saved_in_activity_rechecked_occasionally_you_33045))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching asset calls draftChanged itself, because the asset is held apart from
                // the draft.
                TronAsset.entries.forEach { option ->
                    FilterChip(asset == option, {
                        asset = option
                        transfers.draftChanged()
                    }, label = { Text(option.name) }, leadingIcon = { WalletCoinIcon(option, 20.dp) }, enabled = !transfers.sendingBusy)
                }
            }
            OutlinedTextField(
                draft.recipient,
                { edit(draft.copy(recipient = it)) },
                Modifier.fillMaxWidth(),
                enabled = !transfers.sendingBusy,
                label = ComposableSingletonsWalletHomeScreenKt.recipientAddressLabel,
                singleLine = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton({
                    // Reads the first clipboard item, coerced to text and trimmed.
                    val text = context.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()?.trim()
                    // runCatching turns a throw from walletQrAddress into null, which shows the
                    // copy-an-address hint instead.
                    val address = text?.let { runCatching { walletQrAddress(it) }.getOrNull() }
                    if (address != null) {
                        edit(draft.copy(recipient = address))
                        qrNotice = null
                    } else {
                        qrNotice = walletText(R.string.copy_a_tron_address_then_tap_73b7b)
                    }
                }, enabled = !transfers.sendingBusy, content = ComposableSingletonsWalletHomeScreenKt.pasteLabel)
                if (scanner != null) TextButton({
                    // begin ties a ticket to the draft and asset at scan start; received gets that
                    // ticket with the current scan state, and apply acts on the result.
                    val ticket = qrScan.begin(draft, asset)
                    scanner.scan { raw -> apply(qrScan.received(ticket, raw, scanState())) }
                }, enabled = !transfers.sendingBusy, content = ComposableSingletonsWalletHomeScreenKt.scanAddressQrLabel)
            }
            qrNotice?.let { Detail(it) }
            WalletSendBalance(owner, asset, reads.state) {
                // amountForTransfer converts the entered text for the fiat preview here and for
                // prepare below.
                WalletAmountField(draft.amount, { edit(draft.copy(amount = it)) }, asset, enabled = !transfers.sendingBusy) {
                    SendDollarValue(amountForTransfer(draft.amount), asset, reads.state.rates, currency)
                }
            }
            transfers.notice?.let { Detail(it) }
            Button({
                // prepare also receives backupVerified, the draft revision and a set copy of
                // separateFrom.
                transfers.prepare(owner, draft.recipient, asset, amountForTransfer(draft.amount), backupVerified, draft.revision, draft.separateFrom.toSet())
            }, Modifier.fillMaxWidth(), enabled = !transfers.sendingBusy, content = ComposableSingletonsWalletHomeScreenKt.continueToReviewLabel)
            TextButton(onClose, content = ComposableSingletonsWalletHomeScreenKt.sendCancelLabel)
        }
    }
    choice.value?.let { pending ->
        val dismiss = SendScreenDismissChoice(qrScan, pending, choice)
        AlertDialog(
            dismiss,
            {
                Row {
                    TronAsset.entries.forEach { option ->
                        TextButton({
                            choice.value = null
                            // choice is cleared before applying, so the dialog closes whatever the
                            // result; dismissal goes through SendScreenDismissChoice.
                            apply(qrScan.choose(pending, option, scanState()))
                        }) { Text(option.name) }
                    }
                }
            },
            dismissButton = { TextButton(dismiss, content = ComposableSingletonsWalletHomeScreenKt.cancelLabel) },
            title = ComposableSingletonsWalletHomeScreenKt.chooseAssetTitle,
            text = { Text(stringResource(R.string.payment_qr_amount_without_asset)) },
        )
    }
    // Saved results that appeared after this draft began must be acknowledged before sending.
    val warnings = transfers.historicalWarnings(owner).filter { it.id !in draft.separateFrom }
    // Held back while a submitted transfer is displayed; dismissing or cancelling closes Send,
    // while Keep in history passes every listed id with the draft's separateFrom.
    if (warnings.isNotEmpty() && displayed == null) AlertDialog(
        onClose,
        { TextButton({ transfers.acknowledgeHistory(owner, warnings.map { it.id }.toSet(), draft.separateFrom) }, content = ComposableSingletonsWalletHomeScreenKt.keepInHistoryAndContinueLabel) },
        dismissButton = { TextButton(onClose, content = ComposableSingletonsWalletHomeScreenKt.historyCancelLabel) },
        title = ComposableSingletonsWalletHomeScreenKt.reviewSavedTransfersTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Detail(stringResource(R.string.some_previous_transfers_need_a_risk_6fd7f))
                warnings.forEach { Detail(stringResource(R.string.recipient_n_ntransaction_id_n_3c62b, it.to, it.id)) }
                Detail(stringResource(R.string.continuing_keeps_these_records_in_activity_ddb3e))
            }
        },
    )
}

@Composable
internal fun TransferFee(entry: SubmittedTransfer, rates: ReadValue<MarketSnapshot>, currency: String) {
    // displayedFee is a base-unit TRX string; until it is known the fee shows as being checked and
    // no fiat value appears.
    val fee = entry.displayedFee
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Detail(entry.feeTitle.localized())
        Column(horizontalAlignment = Alignment.End) {
            Text(fee?.let { "${tokenAmount(parseUnits(it))} TRX" } ?: stringResource(R.string.checking_fee_e0465), color = deepNavy)
            if (fee != null) WalletFeeFiat(parseUnits(fee), rates, currency, alignEnd = true, currentRate = true)
        }
    }
}

@Composable
internal fun TransferProgress(entry: SubmittedTransfer, checking: Boolean) {
    Text(entry.statusTitle.localized(), color = deepNavy, fontWeight = FontWeight.SemiBold)
    // A block number above zero shows the block, plus a waiting note if not terminal; zero and not
    // terminal shows the waiting-for-inclusion note; terminal with no block shows only the status.
    if (entry.blockNumber > 0) {
        Detail(stringResource(R.string.block_49193, entry.blockNumber.toString()))
        if (!entry.terminal) Detail(stringResource(R.string.included_in_a_block_waiting_for_137dd))
    } else if (!entry.terminal) {
        Detail(stringResource(R.string.waiting_for_block_inclusion_fa276))
    }
    entry.confirmations?.let {
        Detail(stringResource(R.string.reported_confirmations_78be6) + ": " + stringResource(R.string.text_19_confirmations_5cc50, it))
    }
    // A check in progress replaces the last-checked time; checkedAt of zero shows no time.
    if (checking) Detail(stringResource(R.string.checking_transfer_result_db814))
    else if (entry.checkedAt > 0) Detail(stringResource(R.string.last_checked_6acbc) + ": " + timeLabel(entry.checkedAt))
}

@Composable
internal fun TransferRecovery(entry: SubmittedTransfer, ledger: WalletTransferController) {
    val context = LocalContext.current
    // keep and understood reset when entry.id changes, so consent for one entry does not carry to
    // another.
    var keep by remember(entry.id) { mutableStateOf(false) }
    var understood by remember(entry.id) { mutableStateOf(false) }
    // Ticks each second so the wait and the submission window below stay current.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on entry.id, so the ticker restarts for a new entry and stops when this leaves
    // composition.
    LaunchedEffect(entry.id) {
        while (true) {
            delay(1_000L)
            now = System.currentTimeMillis()
        }
    }
    if (!entry.terminal) {
        TextButton({ ledger.checkStatus(entry) }, enabled = !ledger.busy) {
            Text(stringResource(if (entry.checkedAt > 0) R.string.check_result_again_549f3 else R.string.check_transfer_result_89c6c), color = navy)
        }
        // A wait of zero or less hides the check-again note.
        val wait = ledger.retryDelaySeconds(entry)
        if (wait > 0) Detail(stringResource(R.string.check_again_in_s_43074, wait.toString()))
        if (entry.blockNumber == 0L) {
            // Only for entries with no block: the stored raw hex is decoded to read its
            // expiration, compared with the ticking now; expiration equal to now counts as ended.
            val ended = TronTransactionVerifier.decode(entry.raw.hexBytes()).expiration <= now
            Detail(stringResource(if (ended) R.string.the_original_submission_window_has_ended_cb8bb else R.string.wait_for_the_original_submission_window_2e2f0))
        }
    }
    ledger.statusNotice(entry.id)?.let { Detail(it) }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        TextButton({ copyPublic(context, WalletLanguages.resources(context).getString(R.string.transaction_id_e4369), entry.id) }, content = ComposableSingletonsWalletHomeScreenKt.copyIdLabel)
        TextButton({ explorer(context, entry.id) }, content = ComposableSingletonsWalletHomeScreenKt.tronscanLabel)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Resending the same transaction is offered only for an unknown status that is not
        // terminal, not historical and has no block.
        if (entry.status == "unknown" && !entry.terminal && !entry.historical && entry.blockNumber == 0L) {
            TextButton({ ledger.retrySame(entry) }, enabled = !ledger.busy, content = ComposableSingletonsWalletHomeScreenKt.retrySendingLabel)
        }
        // An acknowledged entry offers requiring resolution instead; otherwise Keep in history
        // appears only when canAcknowledgeUnknown(now) allows, rechecked as now ticks.
        if (entry.acknowledgedForContinuation) {
            TextButton({ ledger.requireResolution(entry) }, enabled = !ledger.busy, content = ComposableSingletonsWalletHomeScreenKt.requireResolutionLabel)
        } else if (entry.canAcknowledgeUnknown(now)) {
            TextButton({ keep = true }, enabled = !ledger.busy, content = ComposableSingletonsWalletHomeScreenKt.keepInHistorySmallLabel)
        }
    }
    if (keep) AlertDialog(
        { keep = false },
        {
            // Disabled until understood is ticked; the dialog closes before acknowledgeUnknown
            // runs.
            TextButton({
                keep = false
                ledger.acknowledgeUnknown(entry)
            }, enabled = understood) { Text(stringResource(R.string.keep_in_history_and_continue_ea223)) }
        },
        dismissButton = { TextButton({ keep = false }) { Text(stringResource(R.string.cancel_c0774)) } },
        title = { Text(stringResource(if (entry.hasProviderOutcomeRisk) R.string.continue_with_a_reported_result_2f5dc else R.string.continue_with_an_unknown_result_8b682)) },
        text = {
            Column {
                Detail(stringResource(R.string.if_you_continue_without_a_verified_729a2))
                // The whole row toggles understood; the Checkbox has a null handler, so the row
                // alone handles the tap.
                Row(Modifier.toggleable(understood) { understood = it }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(understood, null)
                    Text(stringResource(R.string.i_understand_the_result_is_not_e152c))
                }
            }
        },
    )
}
