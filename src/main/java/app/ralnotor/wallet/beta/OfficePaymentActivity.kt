/*
 * Hosts a Compose screen for QR payments and the Android activity that feeds it, with an
 * OfficePaymentModel taken from a process-wide ViewModel store so its runtime outlives any one
 * activity instance. The activity turns Credential Manager get and create calls into two port
 * callbacks, builds an OfficeExternalFlowHost and a browser around the runtime, and forwards pause
 * and stop only while model.ownsUi says it holds the UI. OfficeScreen pulls view(), paynaraView(),
 * profileView() and inputDraft() from the runtime on each recomposition, keeps panel flags in
 * local state, and turns button presses into runtime calls. A revision counter and a one-second
 * clock drive those recompositions. Sign-in steps, payment inputs, secret paste, recovery-kit copy
 * and device settings are separate composables that share the same runtime.
 */
package app.ralnotor.wallet.beta

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.IntState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialInterruptedException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.domerrors.InvalidStateError
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.delay

/**
 * The QR payments screen, opened from the wallet's QR button. Its model lives in the process-wide
 * store, so the runtime outlives any one instance; only the instance that owns the UI pauses and
 * stops it. Runtime callbacks arrive on its worker thread and are posted to the main thread.
 */
class OfficePaymentActivity : ComponentActivity(), OfficeScannerPort {
    /**
     * Assigned in onCreate before setContent, so every later lifecycle callback and every
     * composable lambda sees an initialized model.
     */
    private lateinit var model: OfficePaymentModel
    /**
     * Stays null when the model has no runtime at onCreate; every use goes through ?. so such an
     * instance shows the unavailable text and launches no flows. It is built once from the runtime
     * read at creation.
     */
    private var host: OfficeExternalFlowHost? = null
    /**
     * Created alongside host from the same runtime snapshot, so both are null together or both
     * present.
     */
    private var browser: OfficeDiditBrowser? = null
    /**
     * Bound to the main looper. dispatch and onOpenDidit post through it, so runtime work reaching
     * them from another thread runs its UI-touching part on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set by launch and cleared only inside the scan callback, so while a scan is open any further
     * launch returns at once and its result callback is never invoked.
     */
    private var scanning = false

    // Passkey sign-in: the assertion JSON, or null on any failure.
    private val credentialPort = OfficeCredentialPort { options, result ->
        CredentialManager.create(this).getCredentialAsync(
            this,
            GetCredentialRequest(listOf(GetPublicKeyCredentialOption(options))),
            null,
            mainExecutor,
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(response: GetCredentialResponse) {
                    // A credential of any other type fails the safe cast and reports null, the
                    // same as an error.
                    result((response.credential as? PublicKeyCredential)?.authenticationResponseJson)
                }
                // Every GetCredentialException, cancellation included, collapses to null, so
                // callers of this port cannot tell a cancelled prompt from a failed one.
                override fun onError(e: GetCredentialException) = result(null)
            },
        )
    }

    // Passkey creation for registration, recovery and device enrollment.
    private val creationPort = OfficeCreationPort { options, result ->
        CredentialManager.create(this).createCredentialAsync(
            this,
            CreatePublicKeyCredentialRequest(options),
            null,
            mainExecutor,
            object : CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {
                override fun onResult(response: CreateCredentialResponse) {
                    // A response of another type, or one without registration JSON, is reported as
                    // FAILED rather than dropped.
                    val json = (response as? CreatePublicKeyCredentialResponse)?.registrationResponseJson
                    result(if (json != null) OfficeCreationResult.Created(json) else OfficeCreationResult.Failed(OfficeEnrollmentIssue.FAILED))
                }
                // Cancellation maps to CANCELLED and interruption to INTERRUPTED; the three
                // provider and support errors map to UNAVAILABLE; a DOM error maps to
                // ALREADY_EXISTS only when its domError is InvalidStateError. Every other case
                // gives FAILED, and OfficeEnrollmentIssue.EXPIRED is never produced by this
                // mapping.
                override fun onError(e: CreateCredentialException) = result(
                    OfficeCreationResult.Failed(
                        when (e) {
                            is CreateCredentialCancellationException -> OfficeEnrollmentIssue.CANCELLED
                            is CreateCredentialInterruptedException -> OfficeEnrollmentIssue.INTERRUPTED
                            is CreateCredentialNoCreateOptionException, is CreateCredentialProviderConfigurationException,
                            is CreateCredentialUnsupportedException -> OfficeEnrollmentIssue.UNAVAILABLE
                            // An excluded credential this device already holds.
                            is CreatePublicKeyCredentialDomException ->
                                if (e.domError is InvalidStateError) OfficeEnrollmentIssue.ALREADY_EXISTS else OfficeEnrollmentIssue.FAILED
                            else -> OfficeEnrollmentIssue.FAILED
                        }
                    )
                )
            },
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drawing edge to edge is paired with safeDrawingPadding and imePadding on the screen's
        // root Column, which keep content clear of system bars and the keyboard.
        enableEdgeToEdge()
        // The process-wide owner has no default factory, so the factory is passed here.
        model = ViewModelProvider(
            OfficeProcessModelOwner,
            ViewModelProvider.AndroidViewModelFactory.getInstance(application),
        )[OfficePaymentModel::class.java]
        // Claiming before host and browser exist makes this instance the UI owner from its first
        // lifecycle step, so its later onPause and onStop pass the ownsUi checks.
        model.claimUi(this)
        // The runtime is read once here. host, browser and the OfficeScreen argument all hold this
        // value for the instance's life.
        val runtime = model.runtime
        if (runtime != null) {
            // ::dispatch is handed to the host so callbacks it schedules are posted to the main
            // looper instead of running on whatever thread produced them.
            host = OfficeExternalFlowHost(runtime, this, credentialPort, ::dispatch, creationPort)
            browser = OfficeDiditBrowser(this, runtime)
        }
        // Configuration and resources come from WalletLanguages and are read once at creation;
        // providing them through CompositionLocalProvider makes every stringResource below resolve
        // in the wallet's chosen language rather than the system one.
        val languageConfiguration = WalletLanguages.configuration(this)
        val languageResources = WalletLanguages.resources(this)
        setContent {
            CompositionLocalProvider(
                LocalConfiguration provides languageConfiguration,
                LocalResources provides languageResources,
            ) {
                RalnoTorTheme {
                    // onBack finishes the activity, and runtimeRevision is the model's IntState;
                    // reading it inside OfficeScreen is what makes the screen recompose when the
                    // runtime reports a change.
                    OfficeScreen(
                        runtime,
                        onSignIn = { host?.signIn() },
                        onScan = { host?.scan() },
                        onBack = ::finish,
                        // The runtime may call this from its worker thread.
                        onOpenDidit = { mainHandler.post { browser?.open() } },
                        onRegister = { host?.register(it) },
                        onRecover = { subject, code -> host?.recover(subject, code) },
                        onPaynaraScan = { host?.scanPaynaraTHB() },
                        runtimeRevision = model.runtimeRevision,
                    )
                }
            }
        }
    }

    /**
     * Runs for the first show and for every return to the foreground, so an older instance brought
     * back in front regains ownership before it resumes the host.
     */
    override fun onResume() {
        super.onResume()
        // A re-shown older instance takes the UI back.
        model.claimUi(this)
        // browser resumes before host, the reverse of nothing in particular, but both are resumed
        // after claimUi so the host resumes as owner.
        browser?.resume()
        host?.resume()
    }

    /**
     * browser is paused on every pause, while the shared runtime behind host is paused only by the
     * instance that currently owns the UI.
     */
    override fun onPause() {
        super.onPause()
        browser?.pause()
        if (model.ownsUi(this)) host?.pause()
    }

    /**
     * Without the ownsUi check, an older instance stopping after a newer one resumed would stop
     * the runtime under the visible screen.
     */
    override fun onStop() {
        super.onStop()
        // A stale instance stopping after a newer one resumed must not hide the runtime.
        if (model.ownsUi(this)) host?.stop()
    }

    /**
     * host and browser are closed before releaseUi, and all three run before super.onDestroy so
     * the model never points at a destroyed activity once this returns.
     */
    override fun onDestroy() {
        host?.close()
        browser?.close()
        model.releaseUi(this)
        super.onDestroy()
    }

    /** One scan at a time, as in the wallet; failure and cancel give null. */
    override fun launch(result: (String?) -> Unit) {
        // A second request while a scan is open is dropped silently: its result callback is never
        // called, so callers must not wait on it.
        if (scanning) return
        scanning = true
        // scanning is reset before result runs, so a result handler that immediately starts
        // another scan is accepted.
        startQrScan { value ->
            scanning = false
            result(value)
        }
    }

    /**
     * Posts rather than runs inline, so even a call already on the main thread is deferred to a
     * later message loop turn.
     */
    private fun dispatch(block: () -> Unit) {
        mainHandler.post(block)
    }
}

/**
 * Renders the whole payments screen from one runtime. Local flags choose between the main wallet
 * view, the office view, the settings page, the non-wallet panel and the history tabs; the
 * runtime's views choose what each shows. Button presses call runtime methods directly or through
 * small helpers, and three dialogs (account removal, identity consent, payment confirmation) are
 * composed after the main Column so they are not cut off by early returns inside it.
 */
@Composable
internal fun OfficeScreen(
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
    // Incremented by the ticking effect below; its value is never used, only its reads matter for
    // recomposition.
    var clockTick by remember { mutableIntStateOf(0) }
    // Pulled from the runtime on every recomposition rather than observed, so nothing here updates
    // until runtimeRevision, clockTick or a local state change triggers a recomposition.
    val view = runtime?.view()
    // The panel flags use rememberSaveable so they survive rotation and activity recreation;
    // removeDialog below uses plain remember, so an open removal dialog closes after recreation.
    var history by rememberSaveable { mutableStateOf(false) }
    var paynaraHistory by rememberSaveable { mutableStateOf(false) }
    var officeMode by rememberSaveable { mutableStateOf(false) }
    var paynaraOpen by rememberSaveable { mutableStateOf(false) }
    var removeDialog by remember { mutableStateOf(false) }
    var settingsPage by rememberSaveable { mutableStateOf(false) }
    // Held locally and shared by the quote inputs and the edit-quote inputs, so text typed in one
    // appears in the other.
    var amount by remember { mutableStateOf("") }
    var recipient by remember { mutableStateOf("") }
    val draft = runtime?.inputDraft()
    // Keyed on the draft's key and recipient: when a new draft arrives both fields are overwritten
    // from it, and a null draft clears both to empty. A change to the draft's amount alone, with
    // the same key and recipient, does not overwrite what is typed.
    LaunchedEffect(draft?.key, draft?.recipient) {
        amount = draft?.amount ?: ""
        recipient = draft?.recipient ?: ""
    }
    val paynaraView = runtime?.paynaraView()
    // False whenever paynaraView is null, so a runtime without that view always gets the office
    // layout.
    val walletFlow = paynaraView != null && paynaraView.walletFlow
    // True only for the wallet-flow home screen: no settings page and no office mode.
    val showingMain = walletFlow && !settingsPage && !officeMode
    // Outside the main wallet screen the clock ticks every second so expiry times stay current.
    LaunchedEffect(runtime, showingMain, settingsPage) {
        // On the wallet home screen or the settings page no tick runs. Anywhere else the effect
        // restarts on each key change and bumps clockTick once per 1000 ms; for example, entering
        // office mode sets showingMain false, cancels the old effect and starts a loop that
        // recomposes every second.
        if (showingMain || settingsPage) return@LaunchedEffect
        while (true) {
            delay(1000L)
            clockTick++
        }
    }
    // Read so that every tick recomposes the screen.
    clockTick
    // Closes the topmost layer first: settings, then the non-wallet panel, office mode, the wallet
    // history tab, the office history tab, and only then leaves the screen. Example: opening
    // settings from the history tab and pressing back twice closes settings, then history.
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
    // Enabled only while some layer is open, so with every flag false system back falls through to
    // the activity's default handling instead of calling handleBack.
    BackHandler(
        enabled = settingsPage || paynaraOpen || officeMode || paynaraHistory || history,
        onBack = handleBack
    )
    val scroll = rememberScrollState()
    // Any change of layer, or of the selected wallet history item, scrolls the shared scroll state
    // back to the top so a new page does not open mid-way.
    LaunchedEffect(settingsPage, officeMode, paynaraOpen, paynaraHistory, history, paynaraView?.historySelected) {
        scroll.scrollTo(0)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(scroll)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The wallet header with its settings entry appears only on the wallet home screen without
        // a pending recovery kit; every other state gets the title row with a text back button
        // wired to the same handleBack.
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
        // With no runtime the body is a single unavailable message and no other section renders.
        if (runtime == null) {
            Text(stringResource(R.string.office_unavailable))
        } else {
            val recoveryKit = view?.recoveryKit
            // A pending recovery kit takes priority over every other section, including sign-in
            // state, until the runtime clears it through acknowledgeRecoveryCodes.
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
                        Text(
                            stringResource(R.string.qrp_recovery_user_id, recoveryKit.userId),
                            modifier = Modifier.clearAndSetSemantics {}
                        )
                        for (code in recoveryKit.codes) {
                            Text(code, modifier = Modifier.clearAndSetSemantics {})
                        }
                        // Stores 1 or -1 from officeCopyRecoveryKit's boolean; a copy that throws
                        // anywhere is reported as failed rather than crashing.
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
                        // The only way out of the kit screen: the runtime decides whether the kit
                        // clears and what shows next.
                        Button(onClick = { runtime.acknowledgeRecoveryCodes() }) {
                            Text(stringResource(R.string.qrp_recovery_saved))
                        }
                    }
                }
            } else if (view != null && view.signedIn) {
                // Access notes appear only for accounts without a device key, and only on the
                // settings page or outside the wallet flow; officeAccess values other than the two
                // listed show nothing.
                if (!view.deviceKey && (settingsPage || !walletFlow)) {
                    when (view.officeAccess) {
                        "pending_control" ->
                            Text(stringResource(R.string.qrp_access_pending), color = Muted)
                        "suspended_recovery" ->
                            Text(stringResource(R.string.qrp_access_suspended), color = Muted)
                    }
                }
                // True when the wallet flow has no device yet, no device read has failed and
                // nothing is running.
                val lookupDevice = paynaraView != null && paynaraView.walletFlow &&
                    paynaraView.device == null && !paynaraView.deviceIssue && !view.busy
                // Keyed on the boolean, so a refresh starts on the first composition where it is
                // true and again each time it turns from false to true, for example when busy
                // clears and the device is still missing.
                LaunchedEffect(lookupDevice) {
                    if (lookupDevice) {
                        runtime.refreshPaynaraDevice()
                    }
                }
                // Everything down to the settings branch is the non-settings layout; the settings
                // page is the final else of this if.
                if (!settingsPage) {
                    if (showingMain && paynaraView != null) {
                        OfficePaynaraTabs(paynaraHistory, { paynaraHistory = false }, { paynaraHistory = true })
                        val device = paynaraView.device
                        // Payments and history need an approved device; any other device state,
                        // including none, shows the access card whose action opens the settings
                        // page.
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
                        // Outside the wallet flow the panel is a toggle above the office layout;
                        // opening or closing it also leaves the office history tab.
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
                                // Returns from the Column lambda only, so the tabs, profile and
                                // intent sections are skipped while the panel is open, but the
                                // dialogs composed after the Column still appear.
                                return@Column
                            }
                        }
                        // The pay chip is always enabled; the history chip is disabled while busy
                        // so history is not opened during a running request.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FilterChip(
                                selected = !history,
                                onClick = { history = false },
                                label = { Text(stringResource(R.string.qrp_pay_tab)) }
                            )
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
                        // Read once and passed to both the history and profile sections, so both
                        // see the same profile snapshot for this recomposition.
                        val profileView = runtime.profileView()
                        if (history) {
                            // The callback lets the history section return to the pay tab itself.
                            OfficeHistorySection(runtime, view, profileView, { history = false })
                        } else {
                            OfficeProfileSection(runtime, view, profileView, onOpenDidit)
                            if (view.actionFailed) {
                                Text(stringResource(R.string.qrp_action_access_changed), color = Muted)
                            }
                            Text(view.message, color = Muted)
                            val profile = profileView?.profile
                            // Without both a profileView and its profile the stage is null, which
                            // fails every READY check below and hides company choices and the
                            // empty-methods note.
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
                            // Choices come from the view's context object and are kept only where
                            // runtime.canChooseCompany agrees; a null context yields no choices.
                            val choices = (view.context?.objects("choices") ?: emptyList())
                                .filter { runtime.canChooseCompany(it) }
                            // Company cards appear only before a company is picked; once
                            // view.choice is set the list disappears.
                            if (stage == QrPaymentsStage.READY && view.choice == null) {
                                for (choice in choices) {
                                    // A choice without a presentation is skipped, not shown blank.
                                    val presentation = runtime.companyPresentation(choice) ?: continue
                                    QrCompanyMethodCard(
                                        presentation,
                                        view.choice == choice,
                                        runtime.clockNow(),
                                        view.busy
                                    ) { officeChoose(runtime, choice) }
                                }
                            }
                            // The empty note waits until nothing is running, so it does not flash
                            // while choices are still loading.
                            if (stage == QrPaymentsStage.READY && choices.isEmpty() && !view.busy) {
                                Text(stringResource(R.string.qrp_methods_unavailable), color = Muted)
                            }
                            val intent = view.intent
                            // officeScanEntry decides between a scan button, a waiting note, a
                            // refresh action and nothing, from the view and profile together.
                            when (officeScanEntry(view, profileView)) {
                                OfficeScanEntry.SCAN -> {
                                    // The scan button stays visible but disabled while busy or
                                    // while the next order is blocked as UNSETTLED or
                                    // HISTORY_FULL.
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
                            // Everything about the current saved intent sits in one card: a read
                            // button, its snapshot state and its continuation actions.
                            if (intent != null) {
                                WalletCard {
                                    Text(
                                        intent.choice.string("organizationLabel"),
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                    // Reads the intent again through runtime.recover with its
                                    // localId, and only when the runtime says it is ready to read.
                                    Button(
                                        onClick = { officeRecoverIntent(runtime, intent) },
                                        enabled = !view.busy && view.readyToRead
                                    ) {
                                        Text(stringResource(R.string.office_read))
                                    }
                                    val snapshot = intent.snapshot
                                    // A failed read is reported with a resolve-specific or a
                                    // general message, chosen by the intent's family string.
                                    if (view.operationReadFailed && !view.busy) {
                                        Text(
                                            stringResource(
                                                if (intent.family == "resolve") R.string.qrp_resolve_read_failed
                                                else R.string.qrp_operation_read_failed
                                            )
                                        )
                                    }
                                    // With no snapshot yet, the text says reading while busy and
                                    // uncertain otherwise.
                                    if (snapshot == null) {
                                        Text(
                                            stringResource(
                                                if (view.busy) R.string.qrp_operation_reading
                                                else R.string.office_uncertain
                                            )
                                        )
                                    } else if (intent.family == "resolve") {
                                        // A resolve snapshot without a resolution object has no
                                        // recipient to show; officeResolveStage picks reading,
                                        // rejected, expired or an unknown message.
                                        val resolution = snapshot.nullableObject("resolution")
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
                                            // Quoting needs an idle runtime, a picked company, a
                                            // snapshot whose status is exactly resolved, and no
                                            // required review on it; amount and recipient are sent
                                            // as typed.
                                            Button(
                                                onClick = { runtime.quote(amount, recipient, intent) },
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
                                                    snapshot.obj("preparation").string("status") == "quote_rejected" ->
                                                        R.string.qrp_quote_failed
                                                    view.busy -> R.string.office_preparing
                                                    else -> R.string.qrp_quote_unknown
                                                }
                                            )
                                        )
                                    } else {
                                        // Any other snapshot is treated as an order carrying a
                                        // quote; fields missing from it are read through obj and
                                        // string without a null check here.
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
                                        // Each fee line carries its amount and whether it is
                                        // included in the company estimate or extra.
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
                                        // The quote's expiresAt string is shown as local time;
                                        // outside the wallet home screen the one-second clock
                                        // keeps this part recomposing.
                                        Text(
                                            stringResource(
                                                R.string.office_expiry,
                                                officeLocalTime(quote.string("expiresAt"))
                                            )
                                        )
                                        OfficeOrderStatus(order)
                                        // Keyed on the quote's id and revision, so any new quote
                                        // or revision collapses the exact amounts again.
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
                                        // Shown only while busy and financial.canPrepareReview
                                        // holds, as a sign that the running request is the check.
                                        if (view.busy && financial != null && financial.canPrepareReview) {
                                            Text(stringResource(R.string.qrp_review_checking), color = Muted)
                                        }
                                        // Known reviewProblem codes get their own message; every
                                        // other code falls back to the access-changed message.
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
                                        // Payment and edit actions appear only when nothing is
                                        // saved in financial and acceptedAt is identical to ONull;
                                        // any other acceptedAt value hides them.
                                        if (financial?.saved == null && order.get("acceptedAt") === ONull) {
                                            if (financial != null && financial.canPrepareReview) {
                                                Button(
                                                    onClick = { runtime.prepareReview(intent) },
                                                    enabled = !view.busy
                                                ) {
                                                    Text(stringResource(R.string.qrp_review_payment))
                                                }
                                            }
                                            // The edit entry requires the order to list
                                            // refresh_quote or resolve_requirements among its
                                            // availableActions.
                                            val canUpdate = order.strings("availableActions").any {
                                                it in setOf("refresh_quote", "resolve_requirements")
                                            }
                                            // Keyed like exactAmounts, so a new quote or revision
                                            // closes the editor.
                                            var editing by remember(quote.string("id"), quote.string("revision")) {
                                                mutableStateOf(false)
                                            }
                                            if (canUpdate && !editing) {
                                                TextButton(onClick = { editing = true }, enabled = !view.busy) {
                                                    Text(stringResource(R.string.qrp_edit_quote))
                                                }
                                            }
                                            // The inputs open only while the order has no treasury
                                            // reservation and needs no review; otherwise the edit
                                            // button can be pressed but nothing further appears.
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
                                                // Sends the shared amount and recipient fields with
                                                // the current intent through runtime.refresh.
                                                OutlinedButton(
                                                    onClick = { runtime.refresh(amount, recipient, intent) },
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
                                // When a resolve continuation is offered, the only action is a
                                // fresh QR, with a reading note while busy.
                                if (officeOfferResolveContinuation(view)) {
                                    OutlinedButton(onClick = { runtime.newQr() }, enabled = !view.busy) {
                                        Text(stringResource(R.string.office_new_qr))
                                    }
                                    if (view.busy) {
                                        Text(stringResource(R.string.qrp_operation_reading), color = Muted)
                                    }
                                } else if (view.nextOrder != null) {
                                    // READY starts over with newQr for a resolve intent and nextQr
                                    // for any other; every other block shows that the current
                                    // order must be read first.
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
                                    // With no nextOrder value at all a plain new QR action is
                                    // offered.
                                    TextButton(onClick = { runtime.newQr() }, enabled = !view.busy) {
                                        Text(stringResource(R.string.office_new_qr))
                                    }
                                }
                            }
                            // Saved intents other than the one shown above are listed for
                            // recovery; with no current intent every saved one is listed.
                            if (view.recoverable.any { it.localId != intent?.localId }) {
                                Text(
                                    stringResource(R.string.qrp_local_pending),
                                    style = MaterialTheme.typography.titleMedium
                                )
                                // Each entry shows the company's organizationLabel and a middle
                                // dot followed by whether it saved a QR or a quote; pressing it
                                // reads it through runtime.recover.
                                for (saved in view.recoverable.filter { it.localId != intent?.localId }) {
                                    TextButton(
                                        onClick = { officeRecoverPendingIntent(runtime, saved) },
                                        enabled = !view.busy && view.readyToRead
                                    ) {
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
                    // The settings page: profile and rotation controls only for accounts without a
                    // device key, device settings only in the wallet flow.
                    Text(stringResource(R.string.office_wallet_optional), color = Muted)
                    if (!view.deviceKey) {
                        OfficeProfileSection(runtime, view, runtime.profileView(), onOpenDidit, true)
                    }
                    if (paynaraView != null && paynaraView.walletFlow) {
                        OfficePaynaraDeviceSettings(runtime, paynaraView, view.busy)
                    }
                    if (!view.deviceKey) {
                        // Leaves settings and both history tabs; in the wallet flow it enters
                        // office mode, outside it office mode stays off. Disabled while an intent
                        // is open.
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
                        // The remembered flag is created here and handed down; rotation sets it
                        // false before calling the runtime.
                        OfficeRotateRecoveryCodesButton(runtime, view, remember { mutableStateOf(false) })
                        TextButton(onClick = { removeDialog = true }, enabled = !view.busy) {
                            Text(stringResource(R.string.office_remove_account))
                        }
                    }
                    // Logs out, closes every layer, then starts passkey sign-in through onSignIn
                    // so another account can be used right away.
                    TextButton(
                        onClick = {
                            runtime.logout()
                            settingsPage = false
                            history = false
                            paynaraOpen = false
                            paynaraHistory = false
                            officeMode = false
                            onSignIn()
                        },
                        enabled = !view.busy
                    ) {
                        Text(stringResource(R.string.qrp_switch_account))
                    }
                    // Same reset as switching account, but leaves the screen on the sign-in
                    // section instead of starting sign-in.
                    TextButton(onClick = {
                        runtime.logout()
                        settingsPage = false
                        history = false
                        paynaraOpen = false
                        paynaraHistory = false
                        officeMode = false
                    }) {
                        Text(stringResource(R.string.office_sign_out))
                    }
                }
            } else {
                // Without a signed-in view the sign-in section shows; retrySavedSession and
                // startDeviceKeyLogin are passed as callbacks into it.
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
    // Shown only while signed in with a runtime; confirming clears the flag before removeAccount
    // so the dialog is gone whatever the call does.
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
    // Shown whenever the view carries a consent; both the outside tap and the cancel button call
    // dismissDiditCreate, and only the confirm button calls confirmDiditCreate.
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
    // Both a quote presentation and a company presentation must exist; if either is null no
    // confirmation appears even though one is pending.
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

/**
 * Thin getters and setters over MutableState, so the helper functions below read and write panel
 * flags and input text through named calls.
 */
private fun MutableIntState.officeSelectedIndex(): Int = this.intValue
private fun MutableState<Boolean>.officeAccountsVisible(): Boolean = value
private fun MutableState<Boolean>.updateOfficeAccountsVisible(visible: Boolean) { value = visible }
private fun MutableState<Boolean>.officeHistoryVisible(): Boolean = value
private fun MutableState<Boolean>.updateOfficeHistoryVisible(visible: Boolean) { value = visible }
private fun MutableState<Boolean>.officePaymentAccountVisible(): Boolean = value
private fun MutableState<Boolean>.updateOfficePaymentAccountVisible(visible: Boolean) { value = visible }
private fun MutableState<Boolean>.officeMembersVisible(): Boolean = value
private fun MutableState<Boolean>.updateOfficeMembersVisible(visible: Boolean) { value = visible }
private fun MutableState<Boolean>.officeRecoveryCodesVisible(): Boolean = value
private fun MutableState<Boolean>.updateOfficeRecoveryCodesVisible(visible: Boolean) { value = visible }
private fun MutableState<Boolean>.officeOnboardingVisible(): Boolean = value
private fun MutableState<Boolean>.updateOfficeOnboardingVisible(visible: Boolean) { value = visible }
private fun MutableState<String>.officeUssdInput(): String = value
private fun MutableState<String>.officeUssdCode(): String = value
private fun MutableState<String>.updateOfficeUssdInput(input: String) { value = input }
private fun MutableState<String>.updateOfficeUssdCode(code: String) { value = code }

// Closes the topmost open panel, or leaves the screen when none is open.
private fun officePaymentHandleBack(
    view: OfficePaynaraTHBView?,
    runtime: OfficeRuntime?,
    onExit: () -> Unit,
    onboardingVisible: MutableState<Boolean>,
    membersVisible: MutableState<Boolean>,
    paymentAccountVisible: MutableState<Boolean>,
    accountsVisible: MutableState<Boolean>,
    historyVisible: MutableState<Boolean>,
) {
    // Checks from the innermost layer outward and closes exactly one per call, calling onExit only
    // when every flag is false.
    if (onboardingVisible.officeOnboardingVisible()) {
        onboardingVisible.updateOfficeOnboardingVisible(false)
    } else if (membersVisible.officeMembersVisible()) {
        membersVisible.updateOfficeMembersVisible(false)
    } else if (paymentAccountVisible.officePaymentAccountVisible()) {
        paymentAccountVisible.updateOfficePaymentAccountVisible(false)
        accountsVisible.updateOfficeAccountsVisible(false)
    } else if (historyVisible.officeHistoryVisible() && view?.historySelected != null) {
        runtime?.closePaynaraHistoryItem()
    } else if (historyVisible.officeHistoryVisible()) {
        historyVisible.updateOfficeHistoryVisible(false)
    } else if (accountsVisible.officeAccountsVisible()) {
        accountsVisible.updateOfficeAccountsVisible(false)
    } else {
        onExit()
    }
}

private fun MutableIntState.officeContentIndex(): Int = this.intValue

/**
 * Switches the payment account in the runtime, then closes onboarding, accounts and history and
 * sets the payment account view to showPaymentAccount.
 */
private fun officeSwitchPaymentAccount(
    runtime: OfficeRuntime,
    showPaymentAccount: Boolean,
    onboardingVisible: MutableState<Boolean>,
    accountsVisible: MutableState<Boolean>,
    historyVisible: MutableState<Boolean>,
    paymentAccountVisible: MutableState<Boolean>,
) {
    runtime.switchPaymentAccount()
    onboardingVisible.updateOfficeOnboardingVisible(false)
    accountsVisible.updateOfficeAccountsVisible(false)
    historyVisible.updateOfficeHistoryVisible(false)
    paymentAccountVisible.updateOfficePaymentAccountVisible(showPaymentAccount)
}

/**
 * Panels are cleared before logout and onLoggedOut runs last, so the callback sees a logged-out
 * runtime with no panel open.
 */
private fun officeLogoutAndLeave(
    runtime: OfficeRuntime,
    onLoggedOut: () -> Unit,
    onboardingVisible: MutableState<Boolean>,
    historyVisible: MutableState<Boolean>,
    paymentAccountVisible: MutableState<Boolean>,
) {
    onboardingVisible.updateOfficeOnboardingVisible(false)
    historyVisible.updateOfficeHistoryVisible(false)
    paymentAccountVisible.updateOfficePaymentAccountVisible(false)
    runtime.logout()
    onLoggedOut()
}

/**
 * Same as officeLogoutAndLeave without the trailing callback.
 */
private fun officeLogout(
    runtime: OfficeRuntime,
    onboardingVisible: MutableState<Boolean>,
    historyVisible: MutableState<Boolean>,
    paymentAccountVisible: MutableState<Boolean>,
) {
    onboardingVisible.updateOfficeOnboardingVisible(false)
    historyVisible.updateOfficeHistoryVisible(false)
    paymentAccountVisible.updateOfficePaymentAccountVisible(false)
    runtime.logout()
}

// Opens the history panel once and loads it unless a request is already running.
private fun officeOpenHistory(
    view: OfficeView,
    runtime: OfficeRuntime,
    historyVisible: MutableState<Boolean>,
) {
    // Acts only on a closed panel; while busy it opens without loading, and opening an already
    // open panel does nothing.
    if (!historyVisible.officeHistoryVisible()) {
        historyVisible.updateOfficeHistoryVisible(true)
        if (!view.busy) {
            runtime.loadPaynaraHistory()
        }
    }
}

/**
 * Shows the accounts view before asking the runtime to read the user's own history.
 */
private fun officeReadOwnHistory(runtime: OfficeRuntime, accountsVisible: MutableState<Boolean>) {
    accountsVisible.updateOfficeAccountsVisible(true)
    runtime.readOwnHistory()
}

/**
 * Passes only the choice's contextRef string to the runtime.
 */
private fun officeChoose(runtime: OfficeRuntime, item: OObject) {
    runtime.choose(item.string("contextRef"))
}

/**
 * Reads the intent again by its localId, the same call the saved-intent list uses.
 */
private fun officeRecoverIntent(runtime: OfficeRuntime, intent: OfficeIntent) {
    runtime.recover(intent.localId)
}

/**
 * Updates the input first, then reads both states back so the runtime draft always receives the
 * new input together with the current code.
 */
private fun officeQuoteInputChanged(
    runtime: OfficeRuntime,
    ussdInput: MutableState<String>,
    ussdCode: MutableState<String>,
    input: String,
) {
    ussdInput.updateOfficeUssdInput(input)
    runtime.updateInputDraft(ussdInput.officeUssdInput(), ussdCode.officeUssdCode())
}

/**
 * The code-side twin of officeQuoteInputChanged, with the same write-then-read order.
 */
private fun officeQuoteCodeChanged(
    runtime: OfficeRuntime,
    ussdCode: MutableState<String>,
    ussdInput: MutableState<String>,
    code: String,
) {
    ussdCode.updateOfficeUssdCode(code)
    runtime.updateInputDraft(ussdInput.officeUssdInput(), ussdCode.officeUssdCode())
}

/**
 * Sends the current input and code texts as amount and recipient with the given intent.
 */
private fun officeQuote(
    runtime: OfficeRuntime,
    intent: OfficeIntent,
    ussdInput: MutableState<String>,
    ussdCode: MutableState<String>,
) {
    runtime.quote(ussdInput.officeUssdInput(), ussdCode.officeUssdCode(), intent)
}

/**
 * Visibility accessors for the quote and refresh option panels, in the same style as the flags
 * above.
 */
private fun MutableState<Boolean>.officeQuoteOptionsVisible(): Boolean = value
private fun MutableState<Boolean>.updateOfficeQuoteOptionsVisible(visible: Boolean) { value = visible }
private fun MutableState<Boolean>.officeRefreshOptionsVisible(): Boolean = value
private fun MutableState<Boolean>.updateOfficeRefreshOptionsVisible(visible: Boolean) { value = visible }

/**
 * Same write-then-draft order as the quote input handlers, for the refresh form.
 */
private fun officeRefreshInputChanged(
    runtime: OfficeRuntime,
    ussdInput: MutableState<String>,
    ussdCode: MutableState<String>,
    input: String,
) {
    ussdInput.updateOfficeUssdInput(input)
    runtime.updateInputDraft(ussdInput.officeUssdInput(), ussdCode.officeUssdCode())
}

private fun officeRefreshCodeChanged(
    runtime: OfficeRuntime,
    ussdCode: MutableState<String>,
    ussdInput: MutableState<String>,
    code: String,
) {
    ussdCode.updateOfficeUssdCode(code)
    runtime.updateInputDraft(ussdInput.officeUssdInput(), ussdCode.officeUssdCode())
}

/**
 * Sends the current input and code to runtime.refresh with the given intent.
 */
private fun officeRefresh(
    runtime: OfficeRuntime,
    intent: OfficeIntent,
    ussdInput: MutableState<String>,
    ussdCode: MutableState<String>,
) {
    runtime.refresh(ussdInput.officeUssdInput(), ussdCode.officeUssdCode(), intent)
}

private fun officeRecoverPendingIntent(runtime: OfficeRuntime, intent: OfficeIntent) {
    runtime.recover(intent.localId)
}

/**
 * Disabled while busy; pressing it hides the shown codes and then requests new ones.
 */
@Composable
private fun OfficeRotateRecoveryCodesButton(
    runtime: OfficeRuntime,
    view: OfficeView,
    recoveryCodesVisible: MutableState<Boolean>,
) {
    Button(
        onClick = { officeRotateRecoveryCodes(runtime, recoveryCodesVisible) },
        enabled = !view.busy,
    ) {
        Text(stringResource(R.string.qrp_rotate_codes))
    }
}

/**
 * Hiding first means old codes are not left visible while the runtime issues new ones.
 */
private fun officeRotateRecoveryCodes(runtime: OfficeRuntime, recoveryCodesVisible: MutableState<Boolean>) {
    recoveryCodesVisible.updateOfficeRecoveryCodesVisible(false)
    runtime.rotateRecoveryCodes()
}

@Composable
private fun OfficeSignIn(
    view: OfficeView?,
    onSignIn: () -> Unit,
    onRegister: (String) -> Unit,
    onRecover: (String, String) -> Unit,
    onRetrySavedSession: () -> Unit,
    onDeviceKeyLogin: () -> Unit,
) {
    // A saved session being restored replaces the sign-in form.
    when (view?.sessionRestore) {
        // The early return skips the remember calls below. When the form appears after a restore,
        // step, userIdInput, invitationInput and recoveryCodeInput therefore start fresh.
        OfficeSessionRestore.CHECKING -> {
            Text(stringResource(R.string.qrp_restore_connecting))
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            return
        }
        OfficeSessionRestore.RETRY -> {
            Text(stringResource(R.string.qrp_restore_unavailable))
            Button(onClick = onRetrySavedSession) { Text(stringResource(R.string.qrp_restore_retry)) }
            return
        }
        else -> {}
    }
    // step selects the section in OfficeSignInContent: 0 for the start, 1 for invitation, 2 for
    // recovery.
    val step = remember { mutableIntStateOf(0) }
    val userIdInput = remember { mutableStateOf("") }
    val invitationInput = rememberRecoveryInput()
    val recoveryCodeInput = rememberRecoveryInput()
    // The invitation and recovery fields are both rendered inside RecoveryInputPrivacy, the same
    // wrapper used for the recovery kit.
    RecoveryInputPrivacy {
        OfficeSignInContent(
            view,
            invitationInput,
            onRegister,
            onDeviceKeyLogin,
            recoveryCodeInput,
            onRecover,
            onSignIn,
            step,
            userIdInput,
        )
    }
}

/**
 * Named accessors used by OfficeSignInContent for its step and user id state.
 */
private fun officeSignInStep(step: MutableIntState): Int = step.intValue
private fun setOfficeSignInStep(step: MutableIntState, value: Int) { step.intValue = value }
private fun officeSignInUserId(userId: MutableState<String>): String = userId.value
private fun setOfficeSignInUserId(userId: MutableState<String>, value: String) { userId.value = value }

// Clip description extra that marks the copied recovery kit as sensitive.
private const val OFFICE_CLIP_EXTRA_IS_SENSITIVE = "android.content.extra.IS_SENSITIVE"

/**
 * Returns true only when the whole copy succeeds; a missing clipboard service makes requireNotNull
 * throw, and that or any other throwable yields false.
 */
private fun officeCopyRecoveryKit(context: Context, kit: OfficeRecoveryKit): Boolean = runCatching {
    val manager = requireNotNull(context.getSystemService(ClipboardManager::class.java))
    // The clip holds a fixed header line, the user id line and then one recovery code per line.
    val text = "RalnoTor Recovery Kit\nuserId: " + kit.userId + "\ncodes:\n" +
        kit.codes.joinToString("\n")
    val data = ClipData.newPlainText("RalnoTor Recovery Kit", text)
    // The sensitive-content extra is set only on API 33 and above; earlier releases copy the same
    // text without it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        data.description.extras = PersistableBundle().apply {
            putBoolean(OFFICE_CLIP_EXTRA_IS_SENSITIVE, true)
        }
    }
    manager.setPrimaryClip(data)
    true
}.getOrDefault(false)

/**
 * Pastes the first clipboard item into a secret field, showing a note when nothing usable was
 * found.
 */
@Composable
private fun OfficePasteSecretButton(
    state: TextFieldState,
    maxChars: Int,
) {
    val context = LocalContext.current
    var unavailable by remember { mutableStateOf(false) }
    // Rebuilt only when the context, the limit or the field state changes.
    val paste = remember(context, maxChars, state) {
        {
            // Any throwable from the clipboard read becomes null, which is then reported like an
            // empty clip.
            val pasted: String? = try {
                val cm: ClipboardManager? =
                    context.getSystemService(ClipboardManager::class.java)
                val clip: ClipData? = cm?.primaryClip
                // Only the first item counts, and a clip with zero items gives null.
                val text = clip
                    ?.takeIf { it.itemCount > 0 }
                    ?.getItemAt(0)
                    ?.text
                // Trimmed before the length check: with maxChars 128, a 130-character clip whose
                // ends are 2 spaces passes, while a 200-character one is refused and leaves the
                // field unchanged.
                text?.toString()?.trim()
            } catch (_: Throwable) {
                null
            }
            // Only a non-empty clip within maxChars and free of control
            // characters replaces the field's content.
            if (pasted == null || pasted.length !in 1..maxChars || pasted.any { Character.isISOControl(it) }) {
                unavailable = true
            } else {
                // The field is cleared through clearRecoveryInput and then fully replaced, so the
                // old secret is not merged with the pasted one.
                state.clearRecoveryInput()
                state.edit {
                    replace(0, length, pasted)
                }
                // A successful paste hides any earlier unavailable note.
                unavailable = false
            }
        }
    }
    TextButton(
        onClick = paste,
    ) {
        Text(text = stringResource(R.string.qrp_paste))
    }
    if (unavailable) {
        Text(
            text = stringResource(R.string.qrp_paste_unavailable),
            color = muted,
        )
    }
}

@Composable
private fun OfficeInputs(
    resolution: OObject,
    choice: OObject?,
    amount: String,
    setAmount: (String) -> Unit,
    recipient: String,
    setRecipient: (String) -> Unit,
) {
    // Only digits are accepted, up to 78 of them; an edit with any other character is refused
    // whole, so typing 12a keeps 12.
    if (resolution.bool("amountEditable")) {
        OutlinedTextField(
            value = amount,
            onValueChange = { next ->
                if (next.length <= 78 && next.all { it in '0'..'9' }) setAmount(next)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.office_amount)) },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
            ),
        )
    } else {
        // When the amount is fixed, the input amount is shown read-only, or nothing if the
        // resolution has none.
        resolution.nullableObject("inputAmount")?.let { money ->
            Text(moneyDisplay(money))
        }
    }
    // The recipient field shows once a name was entered or a required
    // recipient_name is listed.
    val wantsRecipient = recipient.isNotBlank() ||
        objects(resolution, "requirements").any {
            // A required recipient_name requirement shows the field even while it is empty.
            it.bool("required") && it.string("field") == "recipient_name"
        }
    // The field also needs recipientName in the resolution's allowedPaymentFields and in the
    // picked company's paymentFields; with no choice it never shows.
    if (wantsRecipient &&
        strings(resolution, "allowedPaymentFields").contains("recipientName") &&
        choice?.obj("capabilities")?.let { strings(it, "paymentFields") }
            ?.contains("recipientName") == true
    ) {
        Column {
            OutlinedTextField(
                value = recipient,
                onValueChange = { next ->
                    if (next.length <= 512 && next.toByteArray(Charsets.UTF_8).size <= 1024) {
                        setRecipient(next)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.office_recipient)) },
            )
            // The note appears only while the typed name equals the decoded, unverified name from
            // the resolution.
            if (resolution.obj("recipient").string("verification") == "decoded_unverified" &&
                recipient == resolution.obj("recipient").string("name")
            ) {
                Text(
                    stringResource(R.string.qrp_decoded_recipient),
                    color = muted,
                )
            }
        }
    }
    // The requirements note shows when any required entry is unmet: a blank editable amount, a
    // missing fixed amount, a blank recipient, or any other field name, which always counts as
    // unmet.
    if (objects(resolution, "requirements").any {
            it.bool("required") && when (it.string("field")) {
                "amount" -> if (resolution.bool("amountEditable")) {
                    amount.isBlank()
                } else {
                    resolution.nullableObject("inputAmount") == null
                }
                "recipient_name" -> recipient.isBlank()
                else -> true
            }
        }) {
        Text(stringResource(R.string.office_requirements))
    }
}

// Sign-in section of the office payment screen. Step 0 offers sign-in, step 1 redeems an
// invitation code, step 2 recovers an account from its Didit id and recovery code.
// The status messages and the progress bar follow the steps.
@Composable
private fun OfficeSignInContent(
    view: OfficeView?,
    invitation: TextFieldState,
    onInvitation: (String) -> Unit,
    onScanOfficePhoneCode: () -> Unit,
    recoveryCode: TextFieldState,
    onRecover: (String, String) -> Unit,
    onSignIn: () -> Unit,
    step: MutableIntState,
    userId: MutableState<String>,
) {
    // Any step other than 1 or 2 renders the start section.
    when (officeSignInStep(step)) {
        1 -> {
            Text(stringResource(if (view?.deviceKeySupported == true) R.string.qrp_office_phone_code_description else R.string.qrp_signup_description))
            // The invitation field accepts up to 1024 characters, matching the paste button's
            // limit.
            RecoverySecretInput(invitation, stringResource(R.string.qrp_invitation), maxChars = 1024)
            OfficePasteSecretButton(invitation, 1024)
            // The text is handed to onInvitation before the field is cleared, so the secret does
            // not stay on screen after submitting.
            val submitInvitation = remember(onInvitation, invitation) {
                {
                    onInvitation(invitation.text.toString())
                    invitation.clearRecoveryInput()
                }
            }
            // Submitting needs at least 16 characters and an idle runtime.
            Button(
                onClick = submitInvitation,
                enabled = !(view != null && view.busy || invitation.text.length < 16),
            ) {
                // Device pairing codes connect an office phone instead of creating a passkey
                Text(
                    stringResource(
                        if (view?.deviceKeySupported == true && invitation.text.startsWith("KCDEVICE2_")) {
                            R.string.qrp_connect_office_phone
                        } else {
                            R.string.qrp_create_passkey
                        }
                    )
                )
            }
            // Shown only when the view supports device keys; it starts device-key login through
            // onScanOfficePhoneCode.
            if (view != null && view.deviceKeySupported) {
                TextButton(onClick = onScanOfficePhoneCode, enabled = !view.busy) {
                    Text(stringResource(R.string.qrp_login_office_phone))
                }
            }
        }
        2 -> {
            Text(stringResource(R.string.qrp_recover_description))
            // Input is trimmed before storing; a trimmed value longer than 36 characters is
            // refused and the field keeps its previous text.
            OutlinedTextField(
                value = officeSignInUserId(userId),
                onValueChange = remember {
                    { value: String ->
                        val trimmed = value.trim()
                        // A Didit id is at most 36 characters long
                        if (trimmed.length <= 36) {
                            setOfficeSignInUserId(userId, trimmed)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !(view != null && view.busy),
                label = { Text(stringResource(R.string.qrp_user_id)) },
            )
            // The recovery code field and its paste button both cap input at 128 characters.
            RecoverySecretInput(recoveryCode, stringResource(R.string.qrp_recovery_code), maxChars = 128)
            OfficePasteSecretButton(recoveryCode, 128)
            val submitRecovery = remember(onRecover, recoveryCode) {
                {
                    // Only the recovery code field is cleared after submitting; the Didit id stays
                    // in userId.
                    onRecover(officeSignInUserId(userId), recoveryCode.text.toString())
                    recoveryCode.clearRecoveryInput()
                }
            }
            // Recovery needs an idle runtime, a user id that OfficeDiditProtocol.uuid parses
            // without throwing, and a code of at least 8 characters.
            val canRecover = view?.busy != true &&
                runCatching { OfficeDiditProtocol.uuid(officeSignInUserId(userId)) }.isSuccess &&
                recoveryCode.text.length >= 8
            Button(onClick = submitRecovery, enabled = canRecover) {
                Text(stringResource(R.string.qrp_recover_passkey))
            }
        }
        else -> {
            Text(stringResource(R.string.qrp_sign_in_description))
            Button(onClick = onSignIn, enabled = !(view != null && view.busy)) {
                Text(stringResource(R.string.qrp_sign_in_existing))
            }
            // Moves to step 1; its label names phone connection when device keys are supported and
            // sign-up otherwise.
            OutlinedButton(
                onClick = remember { { setOfficeSignInStep(step, 1) } },
                enabled = !(view != null && view.busy),
            ) {
                Text(stringResource(if (view?.deviceKeySupported == true) R.string.qrp_connect_office_phone else R.string.qrp_signup))
            }
            // Moves to step 2, the recovery section.
            TextButton(
                onClick = remember { { setOfficeSignInStep(step, 2) } },
                enabled = !(view != null && view.busy),
            ) {
                Text(stringResource(R.string.qrp_recover_account))
            }
        }
    }
    // Going back to step 0 clears both secret fields, so neither survives a return to the start.
    if (officeSignInStep(step) != 0) {
        TextButton(
            onClick = remember(invitation, recoveryCode) {
                {
                    setOfficeSignInStep(step, 0)
                    invitation.clearRecoveryInput()
                    recoveryCode.clearRecoveryInput()
                }
            },
            enabled = !(view != null && view.busy),
        ) {
            Text(stringResource(R.string.office_back))
        }
    }
    // After an uncertain sign-in on step 1 or 2, this resets to step 0 and starts passkey sign-in
    // again.
    if (view != null && view.authUncertain && officeSignInStep(step) != 0) {
        Button(
            onClick = remember(onSignIn) {
                {
                    setOfficeSignInStep(step, 0)
                    onSignIn()
                }
            },
            enabled = !view.busy,
        ) {
            Text(stringResource(R.string.qrp_sign_in_existing))
        }
    }
    // Only one message shows, in this priority: uncertain sign-in, then enrollment issue, then
    // device-key failure, then general sign-in failure.
    if (view != null && view.authUncertain) {
        Text(stringResource(R.string.qrp_auth_uncertain), color = Danger)
    } else if (view?.enrollmentIssue != null) {
        Text(
            stringResource(
                when (view.enrollmentIssue) {
                    OfficeEnrollmentIssue.CANCELLED -> R.string.qrp_enrollment_cancelled
                    OfficeEnrollmentIssue.INTERRUPTED -> R.string.qrp_enrollment_interrupted
                    OfficeEnrollmentIssue.UNAVAILABLE -> R.string.qrp_enrollment_unavailable
                    OfficeEnrollmentIssue.ALREADY_EXISTS -> R.string.qrp_enrollment_exists
                    OfficeEnrollmentIssue.EXPIRED -> R.string.qrp_enrollment_expired
                    OfficeEnrollmentIssue.FAILED -> R.string.qrp_enrollment_failed
                }
            ),
            color = Danger,
        )
    } else if (view != null && view.deviceKeyFailed) {
        Text(stringResource(R.string.qrp_device_key_error), color = Danger)
    } else if (view != null && view.authFailed) {
        Text(stringResource(R.string.qrp_auth_error), color = Danger)
    }
    // The progress bar appears on every step whenever the runtime is busy.
    if (view != null && view.busy) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}

// Card with the Paynara device status, its shared budget and the device code.
@Composable
private fun OfficePaynaraDeviceSettings(
    runtime: OfficeRuntime, view: OfficePaynaraTHBView, busy: Boolean
) {
    // Status, budget, device code and removal for the wallet flow's device, shown on the settings
    // page.
    WalletCard {
        Text(stringResource(R.string.paynara_access_title), style = MaterialTheme.typography.titleMedium)
        val device = view.device
        // An unregistered device gets only the register action; every other state, including none,
        // gets status and removal.
        if (device?.status == "unregistered") {
            Text(stringResource(R.string.paynara_device_required))
            OutlinedButton(onClick = runtime::enrollPaynaraDevice, enabled = !busy) {
                paynaraRegisterLabel()
            }
        } else {
            // Known statuses get their own text; with no device or an unknown status it reads
            // failed when deviceIssue is set and loading otherwise.
            val status = when (device?.status) {
                "pending" -> R.string.paynara_thb_device_pending
                "revoked" -> R.string.paynara_thb_device_revoked
                "approved" -> R.string.paynara_device_ready
                else -> if (view.deviceIssue) R.string.paynara_access_read_failed else R.string.paynara_access_loading
            }
            Text(stringResource(status))
            // remainingMinor is shifted two places: 12345 gives 123.45, and 1000 gives 10.00,
            // which stripTrailingZeros and toPlainString turn into 10.
            if (device?.approved == true) device.remainingMinor?.let { minor ->
                val amount = java.math.BigDecimal(minor)
                    .movePointLeft(2).stripTrailingZeros().toPlainString()
                Text(stringResource(R.string.paynara_shared_budget, amount), color = muted)
                Text(stringResource(R.string.paynara_budget_help), color = muted)
            }
            // Only the last 8 characters show by default; the full fingerprint can be shown,
            // selected and copied, and a new fingerprint hides it again.
            device?.fingerprint?.let { fingerprint ->
                val context = LocalContext.current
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
                    val copyLabel = stringResource(R.string.paynara_thb_full_code)
                    TextButton(
                        onClick = { copyPublic(context, copyLabel, fingerprint) }
                    ) { paynaraCopyLabel() }
                }
            }
            // Removal is offered for every registered state, even while status is still loading,
            // and is disabled only while busy.
            TextButton(onClick = runtime::deregisterDevice, enabled = !busy) {
                paynaraRemoveLabel()
            }
        }
    }
}

/**
 * Row-scoped labels so each can be used directly as button content; the register and copy labels
 * come from a shared holder.
 */
@Composable
private fun RowScope.paynaraRegisterLabel() = ComposableSingletonsOfficePaymentActivity.deviceRequestLabel(this)

@Composable
private fun RowScope.paynaraCopyLabel() = ComposableSingletonsOfficePaymentActivity.copyDeviceCodeLabel(this)

@Composable
private fun RowScope.paynaraRemoveLabel() = Text(stringResource(R.string.remove_9469a))
