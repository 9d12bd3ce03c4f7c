/*
 * Runs the wallet screen inside a Compose view and serves it as the host for device confirmation,
 * QR scanning, notifications, wallet profiles, device protection and language. The profile store
 * decides which wallet is live. loadWallet closes the previous controllers and builds new read,
 * transfer and setup controllers bound to that profile's context, and the composition is keyed on
 * profile id and revision so the wallet screen restarts on each load. Device confirmations go
 * through a prompt session held in a ViewModel, while activeAuthentication and
 * cancelledAuthentication make each request get a single answer. Lifecycle callbacks switch
 * foreground reads, screen-capture protection and notifications, and saved instance state carries
 * an unfinished wallet setup or a visit to system security settings across recreation.
 */
package app.ralnotor.wallet.beta

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup
import android.view.contentcapture.ContentCaptureManager
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider

/**
 * Many members check isInitialized before touching the lateinit controllers, because onCreate can
 * fail after setting profileFatal and leave some of them unset.
 */
internal class MainActivity : FragmentActivity(),
    WalletAuthenticator,
    WalletScanner,
    WalletNotificationHost,
    WalletProfileHost,
    WalletProtectionHost,
    WalletLanguageHost {
    /**
     * Replaced on every loadWallet; its state drives the secure-screen decision,
     * languageChangeAllowed and canOpenQrPayments.
     */
    private lateinit var controller: WalletSetupController
    private lateinit var reads: WalletReadController
    private lateinit var transfers: WalletTransferController
    /**
     * Created once in onCreate on the application context; it holds the profile list and the
     * selected id that loadWallet, removal and discard all write back to.
     */
    private lateinit var profileStore: WalletProfileStore
    /**
     * The context of the loaded profile, handed to the composables as LocalContext so the wallet
     * screen reads that profile's own storage.
     */
    private lateinit var profileContext: WalletProfileContext
    /**
     * Obtained from ViewModelProvider, so it outlives recreation; a non-null id means a device
     * confirmation is open, and most wallet-changing actions are refused while it is.
     */
    private lateinit var promptSession: WalletPromptSession
    private lateinit var screenCapture: WalletScreenCaptureGuard
    private lateinit var notifications: WalletNotifications
    private lateinit var notificationForeground: WalletNotificationForeground
    /**
     * True from scan() until its callback runs; it blocks a second scan, language changes and QR
     * payments, and keeps onStop from backgrounding the controllers.
     */
    private var scanning = false
    /**
     * Set just before system security settings open and cleared in onResume after the return;
     * saved under "wallet.protectionSettings" so the return still works after recreation.
     */
    private var visitingProtectionSettings = false
    /**
     * The id of a wallet added but not yet set up, paired with the id selected before it; while
     * non-null, canChangeWallet is false, and it is cleared by onWalletReady or
     * discardPendingSetup.
     */
    private var pendingSetupProfile: Pair<String, String?>? = null
    /**
     * Chooses startRestore over startCreate when a pending setup is resumed after recreation.
     */
    private var pendingSetupRestore = false
    /**
     * The request whose prompt is open; finishAuthentication compares by identity, so callbacks
     * from an older request are dropped.
     */
    private var activeAuthentication: WalletAuthenticationRequest? = null
    /**
     * Records the request that has already received a cancellation failure, so repeated cancels do
     * not report it twice.
     */
    private var cancelledAuthentication: WalletAuthenticationRequest? = null
    /**
     * Kept so cancelWalletConfirmation and the error path in authenticate can close the system
     * prompt.
     */
    private var activePrompt: BiometricPrompt? = null
    override var walletProfiles by mutableStateOf(listOf<WalletProfile>())
        private set
    /**
     * Stays "legacy" until loadWallet sets a real id; a "legacy" id is never restored as a pending
     * setup and never discarded.
     */
    override var walletProfileId by mutableStateOf("legacy")
        private set
    override var profileNotice by mutableStateOf<WalletText?>(null)
        private set
    /**
     * Empty until refreshLanguageResources first runs in onCreate.
     */
    override var walletLanguage by mutableStateOf("")
        private set
    override var languageNotice by mutableStateOf<WalletText?>(null)
        private set
    /**
     * Null until the first refresh; every reader falls back to the activity's own resources or
     * configuration.
     */
    private var languageResources by mutableStateOf<Resources?>(null)
    private var languageConfiguration by mutableStateOf<Configuration?>(null)
    /**
     * The isInitialized checks come first and the && chain short-circuits, so canChangeWallet and
     * controller.state are read only once both fields exist. For example, it reads false while a
     * scan is open or the setup controller is not Ready.
     */
    override val languageChangeAllowed: Boolean
        get() = ::promptSession.isInitialized &&
            ::controller.isInitialized &&
            !profileFatal &&
            !scanning &&
            !visitingProtectionSettings &&
            canChangeWallet() &&
            controller.state is WalletLabState.Ready
    /**
     * A blocked change shows a waiting notice, an unknown tag is ignored without a notice, and a
     * save failure leaves the current resources in place.
     */
    override fun selectWalletLanguage(tag: String) {
        if (!languageChangeAllowed) {
            languageNotice = walletText(R.string.language_wait)
            return
        }
        if (tag !in WalletLanguages.tags) return
        try {
            WalletLanguages.select(this, tag)
            languageNotice = null
            refreshLanguageResources()
        } catch (_: Exception) {
            languageNotice = walletText(R.string.language_save_failed)
        }
    }
    /**
     * Writes mutable state, so every CompositionLocalProvider that reads languageResources or
     * languageConfiguration recomposes with the new language.
     */
    private fun refreshLanguageResources() {
        walletLanguage = WalletLanguages.selection(this)
        languageConfiguration = WalletLanguages.configuration(this)
        languageResources = WalletLanguages.resources(this)
        // onCreate calls this before loadWallet has created notifications, hence the guard.
        if (::notifications.isInitialized) notifications.refreshChannelLanguage()
    }
    @Suppress("DEPRECATION")
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        refreshLanguageResources()
    }
    /**
     * Starts as unavailable and is re-read in onCreate, onResume and before each confirmation or
     * wallet add.
     */
    override var deviceProtection by mutableStateOf(WalletProtectionStatus(false))
        private set
    override var protectionNotice by mutableStateOf<WalletText?>(null)
        private set
    /**
     * True only while removeWallet waits on its device confirmation; every path out of that
     * confirmation resets it.
     */
    override var profileActionBusy by mutableStateOf(false)
        private set
    /**
     * Incremented on each loadWallet and used in the composition key, so even reloading the same
     * id rebuilds the wallet screen.
     */
    private var profileRevision by mutableIntStateOf(0)
    /**
     * Set when reading the profile store or loading a wallet throws; the screen then shows only an
     * error text, and the lifecycle methods skip controllers that may be unset.
     */
    private var profileFatal by mutableStateOf(false)
    override var notificationSettings by mutableStateOf(
        WalletNotificationSettings(
            allowed = false,
            wanted = false,
        ),
    )
        private set
    /**
     * Starts at 1 when the launch intent is the notification action and grows by one on each later
     * notification tap; saved so recreation keeps the count.
     */
    override var activityRequest by mutableIntStateOf(0)
        private set
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A failed migration is reported as a language notice and does not stop startup.
        try { WalletLanguages.migrateIfNeeded(this) } catch (_: Exception) {
            languageNotice = walletText(R.string.language_save_failed)
        }
        // Runs before any composable or notice reads the language resources.
        refreshLanguageResources()
        promptSession = ViewModelProvider(this)[WalletPromptSession::class.java]
        // A confirmation left open by a previous instance is closed before the wallet is shown.
        promptSession.id?.let { sessionId ->
            promptSession.cancel()
            val prompt = BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(this),
                object : BiometricPrompt.AuthenticationCallback() {
                    // activePrompt is cleared only when the session accepts completion of this
                    // stale id.
                    private fun closed() { if (promptSession.complete(sessionId)) activePrompt = null }
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = closed()
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = closed()
                },
            )
            activePrompt = prompt
            // If the stale prompt cannot be cancelled, the user is asked to close it by hand.
            try { prompt.cancelAuthentication() } catch (_: Exception) {
                protectionNotice = walletText(R.string.close_the_android_confirmation_window_then_669d6)
            }
        }
        deviceProtection = readWalletProtection(this)
        // Restores the flag so the following onResume runs afterProtectionSettings.
        visitingProtectionSettings = savedInstanceState?.getBoolean("wallet.protectionSettings") == true
        // From Android 12 the window hides non-system overlay windows drawn over it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) window.setHideOverlayWindows(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the recents thumbnail is off from the start; screenCapture later
            // switches it by screen.
            @Suppress("DEPRECATION")
            setRecentsScreenshotEnabled(false)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Content capture is turned off for the activity from Android 10.
            getSystemService(ContentCaptureManager::class.java)?.isContentCaptureEnabled = false
        }
        enableEdgeToEdge()
        // The guard reports whether the current screen is secure; on Android 13+ that turns
        // recents screenshots off for secure screens and back on otherwise.
        screenCapture = WalletScreenCaptureGuard(window) { secure ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION") setRecentsScreenshotEnabled(!secure)
            }
        }
        notificationForeground = WalletNotificationForeground(applicationContext)
        // A saved count wins over the intent; otherwise a notification launch starts at 1 and a
        // normal launch at 0.
        activityRequest = savedInstanceState?.getInt("wallet.activityRequest")
            ?: if (intent?.action == WalletNotifications.OPEN_ACTIVITY) 1 else 0
        profileStore = WalletProfileStore(applicationContext)
        try {
            val profiles = profileStore.read()
            val pendingId = savedInstanceState?.getString("wallet.pendingSetupId")
            val pendingPrevious = savedInstanceState?.getString("wallet.pendingSetupPrevious")
            // A saved pending setup is resumed only if it is not "legacy", has a previous id, is
            // still the store's selection and both profiles still exist; any other saved setup is
            // dropped.
            if (
                pendingId != null &&
                pendingId != "legacy" &&
                pendingPrevious != null &&
                profiles.selected == pendingId &&
                profiles.profiles.any { it.id == pendingId } &&
                profiles.profiles.any { it.id == pendingPrevious }
            ) {
                pendingSetupProfile = pendingId to pendingPrevious
                pendingSetupRestore = savedInstanceState?.getBoolean("wallet.pendingSetupRestore") == true
            }
            // The profile named by a notification is used only if it still exists in the store.
            val notificationProfile = intent?.takeIf { it.action == WalletNotifications.OPEN_ACTIVITY }
                ?.getStringExtra(WalletNotifications.PROFILE_ID)
                ?.takeIf { requested -> profiles.profiles.any { it.id == requested } }
            // When a notification names a profile that is gone, the request count goes back to 0
            // so the wallet does not act on that stale tap.
            if (
                intent?.takeIf { it.action == WalletNotifications.OPEN_ACTIVITY }
                    ?.getStringExtra(WalletNotifications.PROFILE_ID) != null &&
                notificationProfile == null
            ) {
                activityRequest = 0
            }
            // Precedence: a resumed pending setup, then the notification's profile, then the
            // stored selection.
            loadWallet(
                pendingSetupProfile?.first
                    ?: notificationProfile
                    ?: profiles.selected,
            )
            // The resumed setup restarts only from Welcome, with the saved word count applied when
            // it is a supported length.
            if (pendingSetupProfile?.first == walletProfileId) {
                if (controller.state == WalletLabState.Welcome) {
                    if (pendingSetupRestore) controller.startRestore() else controller.startCreate()
                    val words = savedInstanceState?.getInt("wallet.pendingSetupWords", TronWalletSpec.MNEMONIC_WORDS)
                        ?: TronWalletSpec.MNEMONIC_WORDS
                    if (words in TronWalletSpec.SUPPORTED_MNEMONIC_WORDS) controller.selectMnemonicWords(words)
                }
            }
            // Returning from security settings before a vault exists reopens the create or import
            // route that was saved, with its word count.
            if (visitingProtectionSettings &&
                !AndroidEntropyVault(profileContext).hasVault()
            ) {
                when (savedInstanceState?.getString("wallet.setupReturn")) {
                    "create" -> controller.startCreate()
                    "import" -> controller.startRestore()
                }
                (savedInstanceState?.getInt("wallet.setupWords", TronWalletSpec.MNEMONIC_WORDS)
                    ?: TronWalletSpec.MNEMONIC_WORDS).let {
                    if (it in TronWalletSpec.SUPPORTED_MNEMONIC_WORDS) {
                        controller.selectMnemonicWords(it)
                    }
                }
                // Marks the controller as being in protection settings again, so the
                // afterProtectionSettings call in onResume has a matching start.
                controller.beforeProtectionSettings()
            }
        } catch (_: Exception) {
            // Any failure above leaves the activity in the error-only state.
            profileFatal = true
        }
        // The Compose view is hosted inside a WalletPrivateViewRoot rather than set as the content
        // view directly.
        val root = WalletPrivateViewRoot(this)
        val compose = ComposeView(this).apply {
            // Keeps the composition until the view tree's lifecycle is destroyed.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
            )
        }
        root.addView(
            compose,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        setContentView(root)
        compose.setContent {
            Column(
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding(),
            ) {
                // The button shows only when QR payments are allowed, and the check repeats on
                // click because the state may change between composition and tap.
                if (canOpenQrPayments()) {
                    CompositionLocalProvider(
                        LocalConfiguration provides
                            (languageConfiguration ?: resources.configuration),
                        LocalResources provides (languageResources ?: resources),
                    ) {
                        RalnoTorTheme {
                            TextButton(
                                onClick = {
                                    if (canOpenQrPayments()) {
                                        startActivity(
                                            Intent(
                                                this@MainActivity,
                                                OfficePaymentActivity::class.java,
                                            ),
                                        )
                                    }
                                },
                                content = ComposableSingletonsMainActivityKt.officeTitleLabel,
                            )
                        }
                    }
                }
                Box(
                    Modifier
                        .weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The error text still uses the selected language when it is available.
                    if (profileFatal) {
                        Text(walletText(R.string.your_wallet_list_could_not_be_803b4).resolve(languageResources ?: resources))
                    } else {
                        // Changing the profile id or revision drops the whole wallet subtree, so
                        // nothing from the previous profile's composition carries over.
                        key(walletProfileId, profileRevision) {
                            CompositionLocalProvider(
                                LocalContext provides profileContext,
                                LocalConfiguration provides (languageConfiguration
                                    ?: resources.configuration),
                                LocalResources provides (languageResources ?: resources),
                            ) {
                                // Read during composition and passed to SideEffect, which runs
                                // only after the frame commits, so the capture guard follows the
                                // screen actually shown.
                                val secureScreen = controller.state.requiresSecureScreen()
                                RalnoTorWalletLab(
                                    controller,
                                    this@MainActivity,
                                    reads,
                                    transfers,
                                )
                                SideEffect { screenCapture.onScreenComposed(secureScreen) }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Refuses while a scan, settings visit, confirmation, profile action, secure or busy setup
     * state, or busy transfer is in progress; controllers that are not yet initialized count as
     * idle.
     */
    private fun canOpenQrPayments(): Boolean =
        !scanning &&
            !visitingProtectionSettings &&
            ::promptSession.isInitialized &&
            promptSession.id == null &&
            !profileActionBusy &&
            (!::controller.isInitialized || (
                !controller.state.requiresSecureScreen() &&
                    controller.state !is WalletLabState.Busy
                )) &&
            (!::transfers.isInitialized || !transfers.busy)

    /**
     * The order matters: the capture guard is warned first, the old controllers are closed and any
     * open confirmation is cancelled before profileContext is replaced, so nothing from the old
     * profile stays live under the new one.
     */
    private fun loadWallet(id: String) {
        screenCapture.beforeScreenChange()
        if (::controller.isInitialized) controller.close()
        if (::reads.isInitialized) reads.close()
        if (::transfers.isInitialized) transfers.close()
        cancelWalletConfirmation()
        profileContext = profileStore.context(id)
        notifications = WalletNotifications(profileContext)
        notificationSettings = notifications.settings()
        // The rate cache uses the application context, so rates are shared across profiles, unlike
        // the vault, metadata and notifications.
        val cache = WalletRateCache(applicationContext)
        reads = WalletReadController(
            cachedRates = cache::read,
            saveRates = cache::save,
        )
        // One core and one vault are shared by the transfer and setup controllers of this profile.
        val core = TrustWalletCoreAdapter()
        val vault = AndroidEntropyVault(profileContext)
        transfers = WalletTransferController(
            context = profileContext,
            core = core,
            vault = vault,
            onSubmitted = notifications::observeSubmitted,
        )
        val metadata = WalletPublicMetadataStore(profileContext)
        val entropy = SecureEntropySource()
        controller = WalletSetupController(
            vault = vault,
            metadataStore = metadata,
            walletCore = core,
            entropySource = entropy,
            onStateWillChange = screenCapture::beforeScreenChange,
            walletAlreadyAdded = { address ->
                profileStore.details().any { it.id != id && it.address == address }
            },
            onSetupCancelled = { discardPendingSetup(id) },
        )
        // The selection is stored before the UI state changes, so recreation reloads this profile.
        profileStore.select(id)
        walletProfiles = profileStore.details()
        walletProfileId = id
        profileRevision += 1
        profileNotice = null
        protectionNotice = null
        // Reads start in the foreground only if the activity is already resumed; otherwise
        // onResume switches them on.
        reads.setForeground(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }

    /**
     * Blocks switching during an unfinished setup, profile action, busy transfer, open
     * confirmation or busy setup state.
     */
    private fun canChangeWallet(): Boolean =
        pendingSetupProfile == null &&
            !profileActionBusy &&
            (!::transfers.isInitialized || !transfers.busy) &&
            promptSession.id == null &&
            (!::controller.isInitialized || controller.state !is WalletLabState.Busy)

    /**
     * Blocked switches get a notice, while the current id or an id missing from the store returns
     * quietly; a load failure is fatal.
     */
    override fun selectWallet(id: String) {
        if (!canChangeWallet()) {
            profileNotice = walletText(R.string.wait_for_the_current_operation_to_df438)
            return
        }
        if (id == walletProfileId) return
        if (profileStore.read().profiles.none { it.id == id }) return
        try {
            loadWallet(id)
        } catch (_: Exception) {
            profileFatal = true
        }
    }

    /**
     * Protection is checked before the profile is created, so no empty profile is added on a phone
     * that cannot protect it.
     */
    override fun addWallet(name: String, restore: Boolean) {
        if (!canChangeWallet()) return
        deviceProtection = readWalletProtection(this)
        if (!deviceProtection.canAttempt) {
            profileNotice = deviceProtection.message
            return
        }
        val previous = walletProfileId
        val created = try {
            profileStore.add(name)
        } catch (_: Exception) {
            profileNotice = walletText(R.string.could_not_add_a_wallet_use_fc26f)
            return
        }
        // Set before loadWallet, so the setup controller's cancel callback already finds this
        // pending pair.
        pendingSetupProfile = created to previous
        pendingSetupRestore = restore
        try { loadWallet(created) } catch (_: Exception) {
            profileFatal = true
            return
        }
        if (restore) controller.startRestore() else controller.startCreate()
    }

    /**
     * Any failure from the store is shown as the naming-rule notice.
     */
    override fun renameWallet(name: String) {
        if (!canChangeWallet()) return
        try {
            profileStore.rename(walletProfileId, name)
            walletProfiles = profileStore.details()
            profileNotice = null
        } catch (_: Exception) {
            profileNotice = walletText(R.string.use_a_name_of_1_32_7143b)
        }
    }

    @Suppress("LongMethod")
    override fun removeWallet() {
        if (!canChangeWallet()) return
        val id = walletProfileId
        val context = profileContext
        val transfersJournal = TransferJournal(context)
        try {
            if (transfersJournal.read().any {
                    !it.terminal || it.requiresHistoricalAcknowledgement
                }
            ) {
                profileNotice =
                    walletText(R.string.review_this_wallet_s_saved_transfer_85cd9)
                return
            }
        } catch (_: Exception) {
            profileNotice =
                walletText(R.string.saved_transfer_status_could_not_be_31a56)
            return
        }
        val vault = AndroidEntropyVault(context)
        try {
            if (!vault.hasVault()) {
                deleteWalletData(transfersJournal, context, id)
                return
            }
            val cipher = vault.prepareDecryptionCipher()
            // Set before authenticate, and cleared on every failure path below and in
            // deleteWalletData, so wallet switching stays blocked during the confirmation.
            profileActionBusy = true
            authenticate(
                WalletAuthenticationRequest(
                    cipher = cipher,
                    title = walletText(R.string.remove_wallet_from_this_phone_75e0c),
                    subtitle = walletText(R.string.your_written_recovery_phrase_is_needed_68251),
                    onSuccess = {
                        if (walletProfileId != id || isDestroyed) return@WalletAuthenticationRequest
                        try {
                            // The decrypted value is closed at once; decryption only has to
                            // succeed before deletion.
                            vault.decryptAuthenticated(it).close()
                            deleteWalletData(transfersJournal, context, id)
                        } catch (_: Exception) {
                            profileActionBusy = false
                            profileNotice = walletText(R.string.could_not_remove_this_wallet_763d2)
                        }
                    },
                    onFailure = {
                        profileActionBusy = false
                        profileNotice = it
                    },
                ),
            )
        } catch (_: Exception) {
            profileActionBusy = false
            profileNotice =
                walletText(R.string.could_not_unlock_this_wallet_for_60957)
        }
    }

    /**
     * Clears the journal, vault, public metadata and notification preferences of the removed
     * profile, drops it from the store, then loads whatever the store selects next.
     */
    private fun deleteWalletData(
        transfersJournal: TransferJournal,
        context: WalletProfileContext,
        id: String,
    ) {
        transfersJournal.clearResolved()
        AndroidEntropyVault(context).deleteLocalVault()
        WalletPublicMetadataStore(context).clear()
        // commit writes synchronously, so the preferences are cleared before the profile is
        // removed.
        context.getSharedPreferences("wallet-notifications-v1", MODE_PRIVATE)
            .edit()
            .clear()
            .commit()
        profileStore.remove(id)
        profileActionBusy = false
        loadWallet(profileStore.read().selected)
    }

    /**
     * Language and protection are re-read first, since either may have changed in system settings
     * while the activity was away.
     */
    override fun onResume() {
        super.onResume()
        refreshLanguageResources()
        deviceProtection = readWalletProtection(this)
        // The notice tells whether the settings visit made device protection usable.
        if (visitingProtectionSettings && ::controller.isInitialized) {
            visitingProtectionSettings = false
            controller.afterProtectionSettings()
            protectionNotice = if (deviceProtection.canAttempt) {
                walletText(R.string.device_protection_is_ready_tap_your_5001d)
            } else {
                walletText(R.string.setup_is_not_complete_configure_device_dc318)
            }
        }
        screenCapture.setForeground(true)
        // In the error state only the capture guard is switched; the controllers may be unset.
        if (profileFatal) return
        reads.setForeground(true)
        transfers.reloadSubmitted()
        updateNotifications()
        notificationForeground.start()
    }

    /**
     * The keys match those onCreate reads; the pending setup also saves its restore flag and the
     * word count chosen so far.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("wallet.activityRequest", activityRequest)
        outState.putBoolean("wallet.protectionSettings", visitingProtectionSettings)
        pendingSetupProfile?.let { (id, previous) ->
            outState.putString("wallet.pendingSetupId", id)
            outState.putString("wallet.pendingSetupPrevious", previous)
            outState.putBoolean("wallet.pendingSetupRestore", pendingSetupRestore)
            outState.putInt("wallet.pendingSetupWords", controller.mnemonicWords)
        }
        // The route and word count let onCreate reopen the same setup step if the activity is
        // recreated during the settings visit.
        if (visitingProtectionSettings && ::controller.isInitialized) {
            outState.putString("wallet.setupReturn", controller.protectionSettingsRoute)
            outState.putInt("wallet.setupWords", controller.mnemonicWords)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * The capture guard is switched to background first, even in the error state.
     */
    override fun onPause() {
        screenCapture.setForeground(false)
        if (profileFatal) {
            super.onPause()
            return
        }
        reads.setForeground(false)
        notificationForeground.stop()
        super.onPause()
    }

    override fun onStop() {
        // While a scan is open the wallet is not treated as backgrounded.
        if (!profileFatal && !scanning) {
            controller.onAppBackgrounded()
            transfers.onBackground()
        }
        super.onStop()
    }

    override fun onDestroy() {
        if (::controller.isInitialized) controller.close()
        if (::reads.isInitialized) reads.close()
        if (::transfers.isInitialized) transfers.close()
        cancelWalletConfirmation()
        activeAuthentication = null
        cancelledAuthentication = null
        activePrompt = null
        // Only a finishing activity discards the pending setup, with navigate false so the store
        // selection changes but no wallet is loaded into a dying activity.
        if (isFinishing) pendingSetupProfile?.let { discardPendingSetup(it.first, navigate = false) }
        screenCapture.close()
        notificationForeground.close()
        super.onDestroy()
    }

    /**
     * A missing profile shows a notice without counting the tap; a blocked switch shows a
     * different notice; otherwise the wallet switches if needed, the request count grows and reads
     * refresh.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == WalletNotifications.OPEN_ACTIVITY) {
            if (profileFatal) {
                return
            }
            intent.getStringExtra(WalletNotifications.PROFILE_ID)?.let { requested ->
                if (profileStore.read().profiles.none { it.id == requested }) {
                    profileNotice = walletText(R.string.this_wallet_is_no_longer_on_6bcaf)
                    return
                } else if (requested != walletProfileId) {
                    if (!canChangeWallet()) {
                        profileNotice =
                            walletText(R.string.finish_the_current_operation_then_open_605ef)
                        return
                    }
                    selectWallet(requested)
                }
            }
            activityRequest += 1
            reads.refresh()
        }
        // Stored so later reads of intent see the newest one.
        this.intent = intent
    }

    /**
     * Clearing the pending setup re-enables switching; the first ready wallet that was never asked
     * about notifications turns them on.
     */
    override fun onWalletReady() {
        pendingSetupProfile = null
        walletProfiles = profileStore.details()
        if (notifications.asked()) {
            updateNotifications()
        } else {
            setWalletNotifications(true)
        }
    }

    override fun setWalletNotifications(enabled: Boolean) {
        // Read before markAsked, so it is true only on the very first call for this profile.
        val firstAsk = !notifications.asked()
        notifications.markAsked()
        notifications.setWanted(enabled)
        if (enabled && !notifications.settings().allowed) {
            // The runtime permission dialog is used only on Android 13+ for the first ask; later
            // or older cases open the app's notification settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && firstAsk) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
                )
            }
        }
        updateNotifications()
    }

    /**
     * Registered in a property initializer, which runs during construction, before the activity is
     * started as registerForActivityResult requires.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            updateNotifications()
        }

    /**
     * Refreshes the UI settings, the background job setup and the foreground notification together
     * after any change.
     */
    private fun updateNotifications() {
        notificationSettings = notifications.settings()
        WalletNotificationJobs.configure(applicationContext)
        notificationForeground.refresh()
    }

    /**
     * Acts only on the current pending id and never on "legacy". A profile that already has a
     * vault, metadata or saved transfers is kept, and only the pending mark is cleared.
     */
    private fun discardPendingSetup(id: String, navigate: Boolean = true) {
        val pending = pendingSetupProfile ?: return
        if (pending.first != id || id == "legacy") return
        try {
            val abandoned = profileStore.context(id)
            if (
                AndroidEntropyVault(abandoned).hasVault() ||
                WalletPublicMetadataStore(abandoned).read() != null ||
                TransferJournal(abandoned).read().isNotEmpty()
            ) {
                pendingSetupProfile = null
                return
            }
            profileStore.remove(id)
            pendingSetupProfile = null
            val previous = profileStore.read()
            // Falls back to the wallet selected before setup if it still exists, otherwise to the
            // store's selection; for example, a pending pair ("b", "a") returns to "a" unless "a"
            // was removed.
            val fallback = pending.second
                ?.takeIf { candidate ->
                    previous.profiles.any { it.id == candidate }
                }
                ?: previous.selected
            if (navigate) {
                loadWallet(fallback)
            } else {
                profileStore.select(fallback)
            }
        } catch (_: Exception) {
            profileNotice = walletText(R.string.could_not_close_this_empty_setup_c0452)
        }
    }

    override fun scan(result: (String?) -> Unit) {
        // A second scan while one is open is ignored, and its callback is never called.
        if (scanning) return
        scanning = true
        startQrScan { value ->
            scanning = false
            result(value)
        }
    }

    /**
     * Each refusal below answers through onFailure before any session opens, so the request is
     * answered once and no prompt is left behind.
     */
    override fun authenticate(request: WalletAuthenticationRequest) {
        if (isFinishing || isDestroyed || supportFragmentManager.isStateSaved ||
            !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            request.onFailure(walletText(R.string.return_to_ralnotor_then_tap_the_58265))
            return
        }
        if (promptSession.id != null) {
            request.onFailure(
                if (promptSession.cancelling) {
                    walletText(R.string.the_previous_device_confirmation_is_closing_0960b)
                } else {
                    walletText(R.string.finish_or_cancel_the_current_device_061c0)
                },
            )
            return
        }
        deviceProtection = readWalletProtection(this)
        protectionNotice = null
        if (!deviceProtection.canAttempt) {
            request.onFailure(deviceProtection.message ?: walletText(R.string.device_protection_is_unavailable_38aa3))
            return
        }
        // A null id is treated as another confirmation already being open.
        val sessionId = promptSession.begin()
        if (sessionId == null) {
            request.onFailure(walletText(R.string.finish_or_cancel_the_current_device_061c0))
            return
        }
        activeAuthentication = request
        // Reset so a new request can receive its own cancellation failure.
        cancelledAuthentication = null
        try {
            val prompt = BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(this),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        finishAuthentication(
                            sessionId = sessionId,
                            request = request,
                            cipher = result.cryptoObject?.cipher,
                        )
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        // User cancels, lockouts, a needed security update and missing credentials
                        // each map to their own text; any other code falls back to a generic
                        // unavailable message.
                        val failure = when (errorCode) {
                            BiometricPrompt.ERROR_CANCELED,
                            BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                            BiometricPrompt.ERROR_USER_CANCELED -> walletText(R.string.device_confirmation_cancelled_811e5)
                            BiometricPrompt.ERROR_LOCKOUT,
                            BiometricPrompt.ERROR_LOCKOUT_PERMANENT ->
                                walletText(R.string.device_authentication_is_locked_unlock_your_ac776)
                            BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED ->
                                walletText(R.string.android_requires_a_security_update_before_1283e)
                            BiometricPrompt.ERROR_NO_BIOMETRICS,
                            BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> {
                                // Protection is re-read so the notice matches what is now set up
                                // on the device.
                                deviceProtection = readWalletProtection(this@MainActivity)
                                deviceProtection.message
                                    ?: walletText(R.string.configure_device_protection_in_android_security_1c454)
                            }
                            else -> walletText(R.string.device_confirmation_is_unavailable_4d97e)
                        }
                        finishAuthentication(
                            sessionId = sessionId,
                            request = request,
                            cipher = null,
                            failure = failure,
                        )
                    }
                },
            )
            // The allowed authenticator set depends on the SDK level.
            val authenticators = walletAuthenticators(Build.VERSION.SDK_INT)
            val builder = BiometricPrompt.PromptInfo.Builder()
                .setTitle(request.title.resolve(WalletLanguages.resources(this)))
                .setSubtitle(request.subtitle.resolve(WalletLanguages.resources(this)))
                .setAllowedAuthenticators(authenticators)
            // Only below API 30 is a Cancel button label supplied, taken from the selected
            // language.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                builder.setNegativeButtonText(
                    WalletLanguages.resources(this)
                        .getString(R.string.cancel_c0774),
                )
            }
            val info = builder.build()
            activePrompt = prompt
            // The request's cipher is wrapped so that a success can be checked to return this same
            // cipher object.
            prompt.authenticate(info, BiometricPrompt.CryptoObject(request.cipher))
        } catch (_: Exception) {
            // The prompt is read before finishAuthentication clears activePrompt, so a half-opened
            // prompt can still be cancelled after the failure is reported.
            val openPrompt = activePrompt
            finishAuthentication(
                sessionId,
                request,
                failure = walletText(R.string.could_not_open_device_confirmation_return_7c468),
            )
            openPrompt?.cancelAuthentication()
        }
    }

    /**
     * Callbacks for an older session id are ignored. During cancellation the session is completed
     * quietly, because cancelWalletConfirmation has already reported the failure.
     */
    private fun finishAuthentication(
        sessionId: Long,
        request: WalletAuthenticationRequest,
        cipher: javax.crypto.Cipher? = null,
        failure: WalletText? = null,
    ) {
        if (promptSession.id != sessionId) return
        if (promptSession.cancelling) {
            promptSession.complete(sessionId)
            if (activeAuthentication === request) {
                activeAuthentication = null
                cancelledAuthentication = null
                activePrompt = null
            }
            return
        }
        // A callback for a request that is no longer active does nothing.
        if (activeAuthentication !== request) return
        promptSession.complete(sessionId)
        activeAuthentication = null
        activePrompt = null
        // Success needs the returned cipher to be the very object the request supplied and no
        // failure; anything else becomes a failure notice.
        if (cipher != null && cipher === request.cipher && failure == null) {
            request.onSuccess(cipher)
        } else {
            val text = failure
                ?: walletText(R.string.device_confirmation_did_not_protect_the_5c5c8)
            protectionNotice = text
            request.onFailure(text)
        }
    }

    /**
     * The session is marked cancelling before the prompt is cancelled, so the error callback that
     * follows takes the quiet branch in finishAuthentication. cancelledAuthentication keeps repeated
     * calls from firing onFailure more than once for the same request.
     */
    override fun cancelWalletConfirmation() {
        val request = activeAuthentication
        val prompt = activePrompt
        // Read into locals first because the prompt callbacks may clear the fields once the
        // session is cancelled.
        promptSession.cancel()
        if (request != null && cancelledAuthentication !== request) {
            cancelledAuthentication = request
            request.onFailure(
                walletText(R.string.device_confirmation_cancelled_811e5),
            )
        }
        try {
            prompt?.cancelAuthentication()
        } catch (_: Exception) {
            protectionNotice = walletText(R.string.close_the_android_confirmation_window_then_669d6)
        }
    }

    /**
     * Refused during a confirmation or profile action, or after state is saved; the target falls
     * back to the general security screen.
     */
    override fun openProtectionSettings() {
        if (promptSession.id != null || profileActionBusy || supportFragmentManager.isStateSaved) return
        deviceProtection = readWalletProtection(this)
        val target = deviceProtection.settings ?: ProtectionSettings.SECURITY
        controller.beforeProtectionSettings()
        // Set before launching, so onResume on the way back calls afterProtectionSettings; if no
        // settings screen opens, both steps are undone at once.
        visitingProtectionSettings = true
        if (!openSystemProtectionSettings(this, target)) {
            visitingProtectionSettings = false
            controller.afterProtectionSettings()
            protectionNotice = walletText(R.string.android_could_not_open_security_settings_8ef24)
        }
    }
}
