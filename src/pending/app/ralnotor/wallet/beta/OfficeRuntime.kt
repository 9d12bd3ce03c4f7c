package app.ralnotor.wallet.beta

import java.io.Closeable
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture

/**
 * All mutable state is guarded by this object's monitor. Background work runs on one worker
 * thread, and results are applied only when the generation stamp still matches.
 */
internal class OfficeRuntime(
    private val account: OfficeAccount,
    private val api: OfficeApi,
    private val store: OfficeStore,
    private val now: () -> Instant = Instant::now,
    private val monotonic: () -> Long = { System.nanoTime() / 1_000_000 },
    private val changed: () -> Unit = {},
    private val paymentAuthority: OfficePaymentAuthority = OfficePaymentAuthority.DENY,
    private val diditLabelsSource: (OfficeLease) -> Map<String, String> = { emptyMap() },
    private val diditScopeSource: (OfficeLease) -> Pair<String, String>? = { null },
    private val diditApi: OfficeDiditApi? = null,
    private val diditPolicy: OfficeDiditPolicy = OfficeDiditPolicy(),
    private val profileApi: OfficeProfileApi? = null,
    private val profileState: OfficeProfileState? = null,
    private val paynaraApi: OfficePaynaraTHBApi? = null,
    private val paynaraJournal: OfficePaynaraTHBJournal? = null,
) : Closeable {
    private class KycAction(
        val lease: OfficeLease,
        val generation: Long,
        val accountId: String,
        val onContinue: () -> Unit,
    )

    private enum class WindowPhase { LAUNCHED, PAUSED, STOPPED, RETURNED }
    private class RecoveryPoll(val lease: OfficeLease, val generation: Long, val intent: OfficeIntent)

    // One thread serializes all background operations; it is a daemon so it never keeps the
    // process alive.
    private val worker = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "office-operations").apply { isDaemon = true }
    }
    private var poll: ScheduledFuture<*>? = null
    private var pollOwner: Any? = null
    private var generation = 0L
    private var pendingLogin: PaymentLoginTicket? = null
    private var pendingChallenge: OfficeChallenge? = null
    private var context: OObject? = null
    private var selected: OObject? = null
    private var intent: OfficeIntent? = null
    private var records: List<OfficeIntent> = emptyList()
    private var message = "Sign in with your account to use office funds."
    private var loginStarted = 0L
    private var busy = false
    private var authFailed = false
    private var authUncertain = false
    private var deviceKeyFailed = false
    private var cancellation: OfficeCancellation? = null
    private var readAfter = 0L
    private var serverReadAfter = 0L
    private var contextObserved = 0L
    private var financialObserved = 0L
    private var backoff = 3_000L
    private var acceptSaved: OfficeAcceptIntent? = null
    private var currentId: String? = null
    private var deferredLease: OfficeLease? = null
    private val deferredResolutions = ArrayList<OfficeIntent>()
    private var paynaraQr: Pair<OfficeLease, String>? = null
    private var paynaraQrTerms: OfficePaynaraQrTerms? = null
    private var paynaraAmount: Pair<OfficeLease, String>? = null
    private var paynaraResult: Pair<OfficeLease, OfficePaynaraTHBResult>? = null
    private var paynaraIssue: Pair<OfficeLease, String>? = null
    private var paynaraDevice: Pair<OfficeLease, OfficePaynaraDeviceStatus>? = null
    private var paynaraDeviceIssue: OfficeLease? = null
    private var paynaraHistory: Pair<OfficeLease, List<OfficePaynaraHistoryItem>>? = null
    private var paynaraHistoryIssue: Pair<OfficeLease, String>? = null
    private var paynaraHistorySelection: Pair<OfficeLease, String>? = null
    private var paynaraHistoryResult: Pair<OfficeLease, OfficePaynaraTHBResult>? = null
    private var profileContextPending = false
    private var pendingAccountSelection: String? = null
    private var inventory: OfficeNextOrderInventory? = null
    private var nextReceipt: OfficeNextOrderReceipt? = null
    private var scannerRead: ScannerRead? = null
    private var visible = false
    private var closed = false
    private var automaticReads = 0
    private var financialFresh = false
    private var operationReadFailed = false
    private val diditState = OfficeDiditState(diditPolicy.copy(create = diditPolicy.create && store.supportsDidit))
    private var diditDisplay: OfficeDiditView? = null
    private var diditDisplayLease: OfficeLease? = null
    private var diditDisplayAccount: String? = null
    private var diditBrowserPending: OfficeDiditBrowserTicket? = null
    private var diditRecovery: RecoveryPoll? = null
    private var kycAction: KycAction? = null
    private var kycProfileRefreshKey: String? = null
    private var sessionRestore = OfficeSessionRestore.IDLE
    private var profileRefreshPending = false
    private var diditDiscoveryPending = false
    private var qrEntry: OfficeQrEntry? = null
    private var editedDraft: OfficeInputDraft? = null
    private var remoteOrder: OObject? = null
    private var enrollmentIssue: OfficeEnrollmentIssue? = null
    private var recoveryKit: OfficeRecoveryKit? = null
    private var kitRequiresPasskeyLogin = false
    private var consent: OfficeConsentTicket? = null
    private var external: ExternalWindow? = null
    private var reviewProblem: String? = null
    private var pendingAction: PendingAction? = null
    private var actionFailed = false
    private val blockedAcceptOrders: MutableSet<String> = LinkedHashSet()

    // Deferred rows are shown only for the exact lease instance they were recorded under.
    private fun deferredRows(lease: OfficeLease?): List<OfficeIntent> =
        if (lease != null && deferredLease === lease) deferredResolutions.toList() else emptyList()

    private val recoveryCodes: List<String>
        get() = recoveryKit?.codes ?: emptyList()

    @Synchronized
    fun view(): OfficeView {
        // A window that is no longer valid is dropped before the view is built.
        if (external?.let(::windowValid) == false) dropExternal()
        val office = account.current()
        // Session data is exposed only while shown, open and signed in; otherwise those fields are
        // null or empty.
        val active = visible && !closed && office != null
        return OfficeView(
            active,
            busy || external != null || pendingAction != null,
            if (active) context else null,
            if (active) selected else null,
            if (active) intent else null,
            if (active) records else emptyList(),
            if (!active && !busy) {
                "Sign in with your account to use office funds."
            } else {
                message
            },
            monotonic() >= readDeadline(),
            if (active) financialView() else null,
            if (active) qrBlock(office) else OfficeNextOrderBlock.READ_REQUIRED,
            if (active) nextBlock(office) else null,
            if (active) diditView(office) else null,
            if (visible && !closed) recoveryKit else null,
            visible && authFailed,
            visible && authUncertain,
            kitRequiresPasskeyLogin,
            if (active) office?.officeAccess else null,
            actionFailed && active,
            operationReadFailed && active,
            if (visible && !active) sessionRestore else OfficeSessionRestore.IDLE,
            enrollmentIssue?.takeIf { visible && !active },
            active && office?.deviceKey == true,
            account.deviceKeySupported,
            visible && !active && deviceKeyFailed,
        )
    }

    @Synchronized
    fun resume(ticket: OfficeExternalTicket? = null) {
        if (closed) return
        visible = true
        // Discovery and profile refresh are flagged only when no intent is in progress.
        diditDiscoveryPending = diditPolicy.enabled && intent == null
        profileRefreshPending = profileApi != null && intent == null
        external?.let { active ->
            val enrollmentMismatch = active.enrollment && ticket !== active.ticket
            if (!windowValid(active) || enrollmentMismatch) {
                dropExternal()
            } else {
                if (active.phase == WindowPhase.PAUSED ||
                    active.phase == WindowPhase.STOPPED
                ) {
                    active.phase = WindowPhase.RETURNED
                }
                drainWindow(active)
                changed()
                // While a valid external window is returning, no reads are started; its results
                // are drained instead.
                return
            }
        }
        changed()
        val office = account.current()
        if (office == null) {
            restoreSession()
            return
        }
        if (office.deviceKey) {
            refreshPaynaraDevice()
            return
        }
        // With no current order the accounts or context are read; before readAfter only a poll is
        // scheduled; otherwise the current order is recovered.
        if (currentId == null) {
            if (profileApi != null) readPaymentAccounts() else loadContext()
        } else if (monotonic() < readAfter) {
            schedule(generation, office)
        } else {
            recover(currentId ?: return)
        }
    }

    @Synchronized
    fun retrySavedSession() {
        if (sessionRestore == OfficeSessionRestore.RETRY) restoreSession()
    }

    private fun restoreSession() {
        // Only one restore runs at a time, and none while hidden, closed or while an external
        // window is open.
        if (busy || closed || !visible || external != null) return
        // The stamp and token together identify this attempt; the worker applies its result only
        // if no invalidate has bumped the generation and no other operation has replaced the
        // cancellation token since.
        val stamp = generation
        val token = OfficeCancellation()
        sessionRestore = OfficeSessionRestore.CHECKING
        busy = true
        cancellation = token
        changed()
        worker.execute {
            val authenticated = try {
                account.restore(token)
            } catch (error: Exception) {
                // A failure that keeps the saved session can be retried; any other one fails sign-in.
                val retry = error is OfficeProfileFailure && !error.invalidatesSavedOfficeSession
                synchronized(this) {
                    if (generation == stamp && cancellation === token) {
                        sessionRestore = if (retry) {
                            OfficeSessionRestore.RETRY
                        } else {
                            OfficeSessionRestore.IDLE
                        }
                        authFailed = !retry
                        cancellation = null
                        busy = false
                        changed()
                    }
                }
                return@execute
            } catch (error: Throwable) {
                synchronized(this) {
                    if (generation == stamp && cancellation === token) {
                        sessionRestore = OfficeSessionRestore.IDLE
                        authFailed = false
                        cancellation = null
                        busy = false
                        changed()
                    }
                }
                throw error
            }
            synchronized(this) {
                if (generation != stamp || cancellation !== token) return@synchronized
                sessionRestore = OfficeSessionRestore.IDLE
                authFailed = false
                cancellation = null
                busy = false
                changed()
                // The follow-up read runs only if the runtime is still shown and open; device-key
                // accounts refresh the Paynara device instead of reading payment accounts.
                if (authenticated && visible && !closed) {
                    val restored = account.current()
                    if (restored?.deviceKey == true) refreshPaynaraDevice()
                    else readPaymentAccounts()
                }
            }
        }
    }

    @Synchronized
    fun pause(ticket: OfficeExternalTicket? = null) = leaveWindow(ticket, stopping = false)

    @Synchronized
    fun suspend(ticket: OfficeExternalTicket? = null) = leaveWindow(ticket, stopping = true)

    private fun leaveWindow(ticket: OfficeExternalTicket?, stopping: Boolean) {
        visible = false
        val active = external
        // An enrollment window left with its own ticket keeps all state; only the phase is
        // recorded so resume can tell it came back.
        if (active != null &&
            active.enrollment &&
            ticket === active.ticket &&
            windowValid(active)
        ) {
            active.phase = if (stopping) WindowPhase.STOPPED else WindowPhase.PAUSED
            changed()
            return
        }
        // Stopping is accepted after launch or after a pause, since a pause can come first;
        // pausing is accepted only straight after launch.
        val expected = if (stopping) {
            active?.phase in setOf(WindowPhase.LAUNCHED, WindowPhase.PAUSED)
        } else {
            active?.phase == WindowPhase.LAUNCHED
        }
        // The window being left is the one this ticket launched, so state is reset but the pending
        // login and the external window survive for its return.
        if (active != null && ticket === active.ticket && expected && windowValid(active)) {
            val retainedScanner =
                qrEntry?.takeIf {
                    active.ticket.kind == OfficeExternalKind.SCANNER &&
                        it.lease === active.lease &&
                        it.generation == generation
                }
            invalidate(clearLogin = false, clearExternal = false, preservePaynaraDraft = true)
            // The kept entry is re-stamped with the post-invalidate generation so it matches the
            // new session.
            qrEntry = retainedScanner?.let { OfficeQrEntry(it.lease, generation) }
            active.generation = generation
            active.phase = if (stopping) WindowPhase.STOPPED else WindowPhase.PAUSED
        } else {
            // Any other exit clears everything, including the pending login and external window,
            // but keeps the Paynara draft.
            invalidate(preservePaynaraDraft = true)
        }
        changed()
    }

    private fun invalidate(
        clearLogin: Boolean = true,
        clearExternal: Boolean = true,
        preservePaynaraDraft: Boolean = false,
    ) {
        account.cancelRestore()
        sessionRestore = OfficeSessionRestore.IDLE
        if (!preservePaynaraDraft) {
            paynaraQr = null
            paynaraQrTerms = null
            paynaraAmount = null
            paynaraResult = null
            paynaraIssue = null
            paynaraHistory = null
            paynaraHistorySelection = null
            paynaraHistoryResult = null
            paynaraHistoryIssue = null
        }
        scannerRead = null
        profileContextPending = false
        pendingAction = null
        actionFailed = false
        reviewProblem = null
        // Profile state is suspended only when the external window is also cleared.
        if (clearExternal) profileState?.suspend()
        pendingAccountSelection = null
        kycAction = null
        diditDisplay = null
        diditDisplayLease = null
        diditDisplayAccount = null
        diditState.invalidate()
        diditBrowserPending = null
        diditRecovery = null
        consent = null
        financialFresh = false
        nextReceipt = null
        qrEntry = null
        inventory = null
        if (clearExternal) dropExternal(clearLogin)
        if (clearLogin) {
            // The pending login ticket is cancelled with the account before it is forgotten.
            pendingLogin?.let(account::cancel)
            pendingLogin = null
            pendingChallenge = null
        }
        // Bumping the generation last makes every in-flight worker result fail its stamp check, so
        // nothing cleared above can be written back by a late callback.
        generation++
        cancellation?.cancel()
        cancellation = null
        cancelPoll()
        busy = false
    }
}
