/*
 * Runs the office payment screens as one stateful object whose public entry points take its
 * monitor and change shared fields, then call `changed()` so the host can re-read `view()` and the
 * other projections. Network and storage work runs on a single daemon worker thread. Each job
 * captures `generation` and the lease and re-checks them under the lock before writing, so
 * `invalidate()` bumping `generation` quietly discards stale results. The flows covered are
 * sign-in (passkey challenge, enrollment, recovery, device key, restored session), profile and
 * payment-account loading, and the QR resolve → quote → review → accept path with saved-operation
 * recovery polling. It also covers KYC via the didit API and a separate THB QR payment journal
 * flow. At most one external window (scanner or credential) is tracked at a time, valid for at
 * most 120 s.
 */
package app.ralnotor.wallet.beta

import java.io.Closeable
import java.math.BigInteger
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

/**
 * Constructor wiring: `now` is the wall clock used for expiry comparisons, and `monotonic` is a
 * millisecond counter used for every elapsed-time window and read deadline. `changed` is invoked
 * while this object's lock is held. `paymentAuthority` defaults to DENY, so `canPrepare` and
 * `permits` decide what may be prepared or accepted. The optional APIs switch features off when
 * null: without `profileApi` the runtime reads `/context` directly instead of payment accounts;
 * without `diditApi` no KYC view is produced; without `paynaraJournal` or an available
 * `paynaraApi`, `paynaraProfileLease()` returns null and every paynara entry point returns early.
 */
@Suppress("TooManyFunctions")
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
    // A KYC request parked while payment accounts are re-read; `finishKycAction` runs `onContinue`
    // only if the lease instance, generation and profile account id still match what was captured
    // here.
    private class KycAction(
        val lease: OfficeLease,
        val generation: Long,
        val accountId: String,
        val onContinue: () -> Unit,
    )

    // LAUNCHED is set when a window opens, and PAUSED or STOPPED when the host leaves with the
    // window's own ticket. `resume` turns either of those into RETURNED. `drainWindow` delivers a
    // received payload only outside PAUSED and STOPPED, so a result that arrives while the host is
    // in the background waits for the next resume.
    private enum class WindowPhase { LAUNCHED, PAUSED, STOPPED, RETURNED }
    // Snapshot used to decide whether an automatic recovery read may still run: `recoveryCurrent`
    // requires the same generation, the same lease instance and the very same intent object, so
    // any replacement of `intent` disqualifies it.
    private class RecoveryPoll(val lease: OfficeLease, val generation: Long, val intent: OfficeIntent)

    // One daemon thread, so launched jobs, logins, restores and scheduled polls run strictly one
    // after another and never in parallel with each other; the thread does not keep the process
    // alive and is stopped by `close()`.
    private val worker = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "office-operations").apply { isDaemon = true }
    }
    // Handle of the scheduled automatic recovery read, cancelled without interrupting; `pollOwner`
    // holds a fresh token per scheduling, and the task only acts if it is still the owner, so a
    // poll that was already dequeued when cancelled does nothing.
    private var poll: ScheduledFuture<*>? = null
    private var pollOwner: Any? = null
    // Bumped only by `invalidate()`; every background job, ticket and window compares against it,
    // which is how resets make in-flight work drop its results.
    private var generation = 0L
    private var pendingLogin: PaymentLoginTicket? = null
    private var pendingChallenge: OfficeChallenge? = null
    private var context: OObject? = null
    private var selected: OObject? = null
    private var intent: OfficeIntent? = null
    private var records: List<OfficeIntent> = emptyList()
    private var message = "Sign in with your account to use office funds."
    // Monotonic time the current passkey login started; challenges, credential windows and
    // `completeLogin` accept only 0..120 000 ms after it.
    private var loginStarted = 0L
    // True while a launched job or login is running and also while a didit browser ticket is
    // pending; most entry points return early while it is set.
    private var busy = false
    private var authFailed = false
    private var authUncertain = false
    private var deviceKeyFailed = false
    // Token of the running job; `invalidate()` cancels it so blocking calls that check it can
    // stop, and completion handlers compare it by identity to know the job is still theirs.
    private var cancellation: OfficeCancellation? = null
    // Monotonic deadlines written by `delayRead`: `serverReadAfter` gates unresolved QR
    // resolutions and `readAfter` gates everything else, chosen by `readDeadline()`.
    private var readAfter = 0L
    private var serverReadAfter = 0L
    // Monotonic times the context and the last operation snapshot were received; they convert
    // stored server times into current server time and bound freshness to 30 s.
    private var contextObserved = 0L
    private var financialObserved = 0L
    // Recovery backoff in ms, doubled by each `delayRead` up to 300 000 and reset to 3 000 when an
    // operation turns terminal or a new QR starts.
    private var backoff = 3_000L
    // Saved accept intent for the loaded order, if any; while set, quoting, refreshing, reviewing
    // and starting a new QR from that order are refused.
    private var acceptSaved: OfficeAcceptIntent? = null
    private var currentId: String? = null
    // Unresolved QR resolutions set aside by `deferResolution`; they belong to `deferredLease`,
    // are cleared when a different lease defers one and feed `nextQr`'s inventory check through
    // `deferredRows`.
    private var deferredLease: OfficeLease? = null
    private val deferredResolutions = ArrayList<OfficeIntent>()
    // Each paynara value is paired with the lease it was produced for; readers compare the lease
    // by identity, so after a lease change stale drafts, results and issues are simply not shown.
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
    // Follow-up flags consumed in `launch`'s finally block in priority order: profile refresh,
    // then didit discovery, then profile payment context.
    private var profileContextPending = false
    // Account id requested before the accounts list contained it; `loadPaymentAccounts` applies it
    // once on the next read instead of the stored selection.
    private var pendingAccountSelection: String? = null
    // Local history snapshot from the store; `qrBlock`, `newQr` and `nextQr` decide from it
    // whether another operation may start.
    private var inventory: OfficeNextOrderInventory? = null
    // Proof that the loaded operation was just read from the server in this generation; moving to
    // a next order or deferring a resolution requires it to still match.
    private var nextReceipt: OfficeNextOrderReceipt? = null
    // Scanner payload waiting for the access refresh that follows the scan; `finishScannerRead`
    // consumes it after the refresh job ends.
    private var scannerRead: ScannerRead? = null
    private var visible = false
    private var closed = false
    // Count of automatic recovery reads since the last manual read, given to
    // `officeAutomaticRecovery` to decide whether polling continues.
    private var automaticReads = 0
    private var financialFresh = false
    // Set when a launched job fails with an operation loaded; it stops automatic polling and
    // blocks `nextBlock` and `deferResolution` until a read succeeds.
    private var operationReadFailed = false
    // Creation of new verification attempts is enabled only when both the policy allows it and the
    // store can persist attempts.
    private val diditState = OfficeDiditState(diditPolicy.copy(create = diditPolicy.create && store.supportsDidit))
    // Last non-null didit view, with the lease instance and account id it was computed for;
    // `diditView` falls back to it only for that same pair.
    private var diditDisplay: OfficeDiditView? = null
    private var diditDisplayLease: OfficeLease? = null
    private var diditDisplayAccount: String? = null
    private var diditBrowserPending: OfficeDiditBrowserTicket? = null
    private var diditRecovery: RecoveryPoll? = null
    private var kycAction: KycAction? = null
    // Original request id for which a profile re-read was already triggered after KYC approval, so
    // discovery does not re-read the profile for the same approval again.
    private var kycProfileRefreshKey: String? = null
    private var sessionRestore = OfficeSessionRestore.IDLE
    private var profileRefreshPending = false
    private var diditDiscoveryPending = false
    // Permission to start a new QR while history still holds financial rows; valid only for the
    // same lease instance and the generation it was created in.
    private var qrEntry: OfficeQrEntry? = null
    // User-edited amount and recipient, kept only while its key matches the draft key of the
    // loaded operation and session.
    private var editedDraft: OfficeInputDraft? = null
    private var remoteOrder: OObject? = null
    private var enrollmentIssue: OfficeEnrollmentIssue? = null
    private var recoveryKit: OfficeRecoveryKit? = null
    private var kitRequiresPasskeyLogin = false
    // Open accept confirmation; `validConsent` discards it after 30 s or as soon as the order,
    // choice or authority changes.
    private var consent: OfficeConsentTicket? = null
    // The single open external window; any new window is refused while this is set.
    private var external: ExternalWindow? = null
    // Review outcome code shown to the user: read_failed, access_changed, terms_changed,
    // quote_expired or server_blocked.
    private var reviewProblem: String? = null
    // Action waiting for fresh access before it runs; only one may be pending and it blocks other
    // actions and windows.
    private var pendingAction: PendingAction? = null
    private var actionFailed = false
    // Order ids an accept was started for in this runtime; neither `invalidate()` nor `logout()`
    // clears it, so one order can never be accepted twice here.
    private val blockedAcceptOrders: MutableSet<String> = LinkedHashSet()

    private fun deferredRows(lease: OfficeLease?): List<OfficeIntent> =
        if (lease != null && deferredLease === lease) deferredResolutions.toList() else emptyList()

    private val recoveryCodes: List<String>
        get() = recoveryKit?.codes ?: emptyList()

    // Builds the immutable screen state. "Active" requires visibility, not closed and a signed-in
    // lease; when inactive, context, operation, records and the financial, QR, next-order and KYC
    // parts are hidden. The reported busy flag also counts an open window or a pending action, so
    // buttons stay disabled during those. The read-ready flag compares the monotonic clock with
    // `readDeadline()`. The recovery kit is shown whenever visible, even without a lease, because
    // it appears between rotation and the next sign-in.
    @Synchronized
    fun view(): OfficeView {
        // `view()` is polled by the UI, so it also acts as the expiry sweep that removes a window
        // past its 120 s or otherwise invalid.
        if (external?.let(::windowValid) == false) dropExternal()
        val office = account.current()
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
        // Discovery and profile refresh are requested only when no operation is loaded; they are
        // consumed by the next job's finally block in `launch`.
        diditDiscoveryPending = diditPolicy.enabled && intent == null
        profileRefreshPending = profileApi != null && intent == null
        // A still-valid window wins: the resume only marks it returned and delivers any waiting
        // result, and no other read starts until the window is gone.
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
                return
            }
        }
        changed()
        val office = account.current()
        // Without a lease the saved session is tried; `restoreSession` itself refuses while busy
        // or while a window is open.
        if (office == null) {
            restoreSession()
            return
        }
        // Device-key leases skip profile, context and operation reads and only refresh the paynara
        // device status.
        if (office.deviceKey) {
            refreshPaynaraDevice()
            return
        }
        // Without a loaded operation, access is read; with one, a read before the deadline is only
        // scheduled and a read after it runs at once.
        if (currentId == null) {
            if (profileApi != null) readPaymentAccounts() else loadContext()
        } else if (monotonic() < readAfter) {
            schedule(generation, office)
        } else {
            recover(currentId ?: return)
        }
    }

    // Only an earlier failure that kept the saved session (state RETRY) can be retried this way.
    @Synchronized
    fun retrySavedSession() {
        if (sessionRestore == OfficeSessionRestore.RETRY) restoreSession()
    }

    // Runs `account.restore` on the worker under a fresh cancellation token. Every completion path
    // writes state only if both `generation` and the token are unchanged, so a logout, pause or
    // newer job that ran meanwhile wins over the restore's outcome.
    private fun restoreSession() {
        if (busy || closed || !visible || external != null) return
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
                // Follow-up reads start only if the screen is still shown; a device-key session
                // refreshes the paynara device, any other reads payment accounts.
                if (authenticated && visible && !closed) {
                    val restored = account.current()
                    if (restored?.deviceKey == true) refreshPaynaraDevice()
                    else readPaymentAccounts()
                }
            }
        }
    }

    // Leaving a pause keeps a freshly launched matching window; a later stop is handled by
    // `suspend`.
    @Synchronized
    fun pause(ticket: OfficeExternalTicket? = null) = leaveWindow(ticket, stopping = false)

    // Stopping keeps a matching window that is still LAUNCHED or already PAUSED, because a stop
    // usually follows a pause.
    @Synchronized
    fun suspend(ticket: OfficeExternalTicket? = null) = leaveWindow(ticket, stopping = true)

    // An enrollment window with the matching ticket only changes phase: nothing is reset, so its
    // credential ceremony can finish. Any other matching window in an expected phase survives a
    // partial reset that keeps the login and window and the paynara draft; a non-matching leave
    // does a full reset that also drops the window and login. Leaving always hides the screen,
    // which makes every in-flight job fail its `active` check.
    private fun leaveWindow(ticket: OfficeExternalTicket?, stopping: Boolean) {
        visible = false
        val active = external
        if (active != null &&
            active.enrollment &&
            ticket === active.ticket &&
            windowValid(active)
        ) {
            active.phase = if (stopping) WindowPhase.STOPPED else WindowPhase.PAUSED
            changed()
            return
        }
        val expected = if (stopping) {
            // Example: pause sees LAUNCHED and moves it to PAUSED; the following stop sees PAUSED,
            // which is expected, and moves it to STOPPED. A second pause while PAUSED is not
            // expected and fully resets.
            active?.phase in setOf(WindowPhase.LAUNCHED, WindowPhase.PAUSED)
        } else {
            active?.phase == WindowPhase.LAUNCHED
        }
        if (active != null && ticket === active.ticket && expected && windowValid(active)) {
            // A pending QR entry is carried over only for a scanner window opened under the same
            // lease and generation, so returning from the camera can still start a new QR.
            val retainedScanner =
                qrEntry?.takeIf {
                    active.ticket.kind == OfficeExternalKind.SCANNER &&
                        it.lease === active.lease &&
                        it.generation == generation
                }
            // `invalidate` bumps `generation`, so the window and the retained QR entry are
            // re-stamped afterwards; without that `windowValid` would reject the window on return.
            invalidate(clearLogin = false, clearExternal = false, preservePaynaraDraft = true)
            qrEntry = retainedScanner?.let { OfficeQrEntry(it.lease, generation) }
            active.generation = generation
            active.phase = if (stopping) WindowPhase.STOPPED else WindowPhase.PAUSED
        } else {
            invalidate(preservePaynaraDraft = true)
        }
        changed()
    }

    // Central reset: cancels session restore, clears transient per-operation state, drafts and
    // tickets, and bumps `generation`. It then cancels the running job's token and the poll and
    // clears `busy`. It does not touch `context`, `selected`, `intent`, `records` or `currentId`;
    // callers that need a clean screen clear those themselves. `clearLogin` and `clearExternal`
    // let `leaveWindow` keep a login and window across a background pause, and
    // `preservePaynaraDraft` keeps a scanned QR draft.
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
        // The profile state is suspended only on full resets; a partial reset during a window
        // keeps it so the scan can be checked against the same account later.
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
            pendingLogin?.let(account::cancel)
            pendingLogin = null
            pendingChallenge = null
        }
        // After this bump every in-flight job's `active(observed, lease)` fails, so their results
        // are discarded even though they may still complete their network calls.
        generation++
        cancellation?.cancel()
        cancellation = null
        cancelPoll()
        // Clearing `busy` here is what lets a new job start at once; a cancelled job's finally
        // block sees a different generation and leaves the flag alone.
        busy = false
    }

    // A window stays valid only for the session, operation and choice it was opened for, and at most 120 s.
    private fun windowValid(window: ExternalWindow): Boolean {
        // `window.generation` is re-stamped by `leaveWindow`, so only a reset the window did not
        // survive invalidates it.
        if (closed || external !== window || window.generation != generation) return false
        // The range check also rejects a negative elapsed time, so a monotonic source that moves
        // backwards cannot extend a window.
        if (monotonic() - window.started !in 0L..120_000L) return false
        return when (window.ticket.kind) {
            // A scanner result is only usable for the same lease instance, the same loaded
            // operation (or none), the same selected choice and, with profiles, the same payment
            // account it was opened for.
            OfficeExternalKind.SCANNER ->
                account.current() === window.lease &&
                    currentId == window.operation &&
                    selected == window.choice &&
                    (profileState == null ||
                        profileState.view(window.lease).account?.string("accountId") == window.accountId)
            // A credential window needs its challenge still pending, nobody signed in, and the
            // login started within 120 s; enrollment additionally requires the challenge's own
            // wall-clock expiry not to have passed.
            OfficeExternalKind.CREDENTIAL ->
                pendingChallenge === window.challenge &&
                    pendingLogin === window.challenge?.ticket &&
                    account.current() == null &&
                    monotonic() - loginStarted in 0L..120_000L &&
                    (!window.enrollment ||
                        requireNotNull(window.challenge)
                            .expiresAt > now())
        }
    }

    // Clears the window slot and wipes the received payload and verified login so neither outlives
    // the window. An enrollment window dropped because it became invalid reports EXPIRED if no
    // finish ever started, and otherwise reports a failed and uncertain sign-in, because the
    // server may have accepted it. With `cancelCredential` false, used when handing the result to
    // a login step, the pending login is kept.
    private fun dropExternal(cancelCredential: Boolean = true) {
        val external = external ?: return
        if (cancelCredential && external.enrollment && !windowValid(external)) {
            if (external.finishCancellation == null && !external.finishDone) {
                enrollmentIssue = OfficeEnrollmentIssue.EXPIRED
            } else {
                authFailed = true
                authUncertain = true
            }
        }
        // Cancelling the finish token makes a running `account.finish` stop if it checks the
        // token; `drainEnrollment` then finds the window gone and does nothing.
        external.finishCancellation?.cancel()
        external.verified = null
        external.payload = null
        this.external = null
        if (cancelCredential && external.ticket.kind == OfficeExternalKind.CREDENTIAL &&
            pendingLogin === external.challenge?.ticket
        ) {
            pendingLogin?.let { account.cancel(it) }
            pendingLogin = null
            pendingChallenge = null
        }
    }

    // Opens the QR scanner. With `prepared`, the ticket must be the one handed out by
    // `finishPendingAction` for a pending SCAN action; that action is consumed and revalidated,
    // and a failed revalidation marks the action failed. Without `prepared`, any pending action
    // refuses the call. The window captures lease, choice, operation id and account id so
    // `windowValid` can detect changes while the camera is open.
    @Synchronized
    fun beginScannerWindow(prepared: OfficeUiTicket? = null): OfficeExternalTicket? {
        if (prepared != null) {
            val pendingAction = pendingAction ?: return null
            if (pendingAction.kind != ActionKind.SCAN || pendingAction.ready !== prepared) return null
            this.pendingAction = null
            if (runCatching { validatePendingAction(pendingAction) }.isFailure) {
                actionFailed = true
                changed()
                return null
            }
        } else if (pendingAction != null) {
            return null
        }
        // A scan is possible only with no job, no other window, no loaded operation and local
        // history allowing a new QR.
        if (!visible || closed || busy || external != null || intent != null ||
            qrBlock(account.current()) != OfficeNextOrderBlock.READY
        ) return null
        val lease = account.current() ?: return null
        // The choice must still be current and allow resolving; any failing requirement just
        // refuses the window.
        val choice = runCatching { freshChoice("canResolve", lease) }.getOrNull() ?: return null
        val ticket = OfficeExternalTicket(OfficeExternalKind.SCANNER)
        val window = ExternalWindow(ticket, lease, choice, null, currentId, monotonic(), generation)
        window.accountId = profileState?.view(lease)?.account?.string("accountId")
        external = window
        changed()
        return ticket
    }

    // Opens the platform credential dialog for the challenge currently pending; stale challenges,
    // an open window or an expired 120 s login window refuse it.
    @Synchronized
    fun beginCredentialWindow(challenge: OfficeChallenge): OfficeExternalTicket? {
        if (!visible || closed || busy || external != null || pendingChallenge !== challenge ||
            pendingLogin !== challenge.ticket
        ) return null
        if (monotonic() - loginStarted !in 0L..120_000L) return null
        val ticket = OfficeExternalTicket(OfficeExternalKind.CREDENTIAL)
        external = ExternalWindow(ticket, null, null, challenge, currentId, monotonic(), generation)
        changed()
        return ticket
    }

    @Synchronized
    fun externalPending(ticket: OfficeExternalTicket): Boolean = external?.ticket === ticket

    // Cancels only the window the caller owns; a stale ticket is ignored.
    @Synchronized
    fun cancelExternal(ticket: OfficeExternalTicket) {
        if (external?.ticket !== ticket) return
        dropExternal()
        changed()
    }

    @Synchronized
    fun scannerResult(ticket: OfficeExternalTicket, raw: String?): Boolean =
        windowResult(ticket, OfficeExternalKind.SCANNER, raw)

    @Synchronized
    fun credentialResult(ticket: OfficeExternalTicket, assertion: String?): Boolean =
        windowResult(ticket, OfficeExternalKind.CREDENTIAL, assertion)

    // Reports the credential dialog failing during device enrollment. Only an enrollment window
    // that has not received a result can fail this way. An expired window is dropped instead, with
    // the outcome `dropExternal` decides, and the call returns false.
    @Synchronized
    fun credentialFailure(ticket: OfficeExternalTicket, issue: OfficeEnrollmentIssue): Boolean {
        val external = external ?: return false
        if (external.ticket !== ticket || !external.enrollment || external.received) return false
        if (!windowValid(external)) {
            dropExternal()
            changed()
            return false
        }
        dropExternal()
        enrollmentIssue = issue
        changed()
        return true
    }

    // Accepts the dialog's single result. Foreign tickets or kinds are ignored, expired windows
    // are dropped, and a second result is refused. A value that is null, too long or not
    // measurable as Unicode scalars fails the window: enrollment records FAILED, and a failed
    // non-paynara scan re-reads access so the screen refreshes.
    private fun windowResult(ticket: OfficeExternalTicket, kind: OfficeExternalKind, value: String?): Boolean {
        val external = external ?: return false
        if (external.ticket !== ticket || ticket.kind != kind) return false
        if (!windowValid(external)) {
            dropExternal()
            changed()
            return false
        }
        if (external.received) return false
        // Same limit for the character count and the UTF-8 size.
        val cap = if (kind == OfficeExternalKind.SCANNER) 32768 else 262144
        // The character count is checked first as a cheap bound; any exception from counting
        // scalars or encoding counts as rejection. Example: 20 000 two-byte characters pass the
        // length check but make 40 000 UTF-8 bytes, above the scanner's 32 768.
        if (value != null && value.length <= cap &&
            runCatching {
                OfficeUnicode.scalarCount(value)
                value.toByteArray(Charsets.UTF_8).size <= cap
            }.getOrDefault(false)
        ) {
            // Marking the window received before draining blocks a duplicate delivery; if the host
            // is paused the payload stays in the window until `resume` drains it.
            external.received = true
            external.payload = value
            drainWindow(external)
            changed()
            return true
        }
        if (external.enrollment) enrollmentIssue = OfficeEnrollmentIssue.FAILED
        dropExternal()
        changed()
        if (kind == OfficeExternalKind.SCANNER && !external.paynaraTHB && visible) {
            if (profileApi != null) readPaymentAccounts() else loadContext()
        }
        return false
    }

    // Delivers a received result only while visible and not paused or stopped; otherwise the
    // payload waits. Enrollment windows go through the two-phase finish. Other windows are removed
    // first, keeping the pending login, and the payload is routed by kind.
    private fun drainWindow(window: ExternalWindow) {
        if (!visible || window.phase in setOf(WindowPhase.PAUSED, WindowPhase.STOPPED) || !window.received) return
        if (!windowValid(window)) {
            dropExternal()
            return
        }
        if (window.enrollment) {
            drainEnrollment(window)
            return
        }
        val payload =
            requireNotNull(window.payload)
        // The window must be gone before routing: `finishLogin` refuses while any window is set,
        // and keeping the login lets it use the pending challenge.
        dropExternal(cancelCredential = false)
        when (window.ticket.kind) {
            OfficeExternalKind.SCANNER -> {
                if (window.paynaraTHB) {
                    val lease = paynaraLease() ?: return
                    // A paynara scan is applied only to the same lease instance it was opened
                    // under; otherwise the payload is dropped silently.
                    if (lease !== window.lease) return
                    acceptPaynaraQr(lease, payload)
                    return
                }
                // The scan is not resolved yet: the payload waits while access is re-read, and
                // `finishScannerRead` resolves it when that job ends.
                scannerRead = ScannerRead(
                    window.ticket,
                    requireNotNull(window.lease),
                    generation,
                    window.accountId,
                    requireNotNull(window.choice),
                    window.started,
                    payload
                )
                if (profileApi != null) readPaymentAccounts() else loadContext()
            }
            OfficeExternalKind.CREDENTIAL -> {
                val challenge = requireNotNull(window.challenge)
                finishLogin(challenge, payload)
            }
        }
    }

    // Enrollment finishes in two passes. The first pass queues one worker task that takes the
    // payload once, claims the auth finish in the store and calls `account.finish` outside the
    // lock. That task then stores the outcome and drains again. The second pass, with
    // `finishDone`, removes the window and completes the login. Any exception in the first pass
    // becomes a null login, which `completeLogin` reports as a failed sign-in.
    private fun drainEnrollment(window: ExternalWindow) {
        val challenge = requireNotNull(window.challenge)
        if (window.finishDone) {
            val verified = window.verified
            dropExternal(cancelCredential = false)
            completeLogin(challenge, verified)
            return
        }
        if (window.finishQueued) return
        window.finishQueued = true
        worker.execute {
            val cancellation = OfficeCancellation()
            val login = runCatching {
                val payload = synchronized(this) {
                    if (external !== window) return@execute
                    if (!windowValid(window)) {
                        dropExternal()
                        changed()
                        return@execute
                    }
                    // Hidden host: the queued flag is cleared so the next `resume` can queue the
                    // finish again with the payload still in the window.
                    if (!visible) {
                        window.finishQueued = false
                        return@execute
                    }
                    val payload = requireNotNull(window.payload)
                    // The payload is consumed before the network call so it can never be sent
                    // twice, and the finish token is stored so `dropExternal` can cancel it and
                    // mark the outcome uncertain.
                    window.payload = null
                    window.finishCancellation = cancellation
                    val authIntent = requireNotNull(challenge.intent)
                    // The store claim must succeed before the assertion is sent; a failed claim
                    // ends with a null login and an ordinary failed sign-in.
                    require(store.claimAuthFinish(authIntent))
                    payload
                }
                account.finish(challenge, payload, cancellation)
            }.getOrNull()
            synchronized(this) {
                if (external === window) {
                    window.finishDone = true
                    window.verified = login
                    if (!windowValid(window)) {
                        dropExternal()
                    } else {
                        drainWindow(window)
                    }
                    changed()
                }
            }
        }
    }

    // Lease usable for paynara screens: signed in, visible, journal configured and the API
    // reporting the flow available for this lease.
    private fun paynaraProfileLease(): OfficeLease? {
        val lease = account.current() ?: return null
        if (closed || !visible || paynaraJournal == null) return null
        return if (paynaraApi?.available(lease) == true) lease else null
    }

    // Payment steps additionally need, in the wallet flow, a device status recorded for this very
    // lease and approved; device enrollment and status reads use the profile lease instead.
    private fun paynaraLease(): OfficeLease? {
        val lease = paynaraProfileLease() ?: return null
        if (paynaraApi?.walletFlow == true) {
            val paynaraDevice = paynaraDevice
            if (paynaraDevice == null || paynaraDevice.first !== lease || !paynaraDevice.second.approved) return null
        }
        return lease
    }

    @Synchronized
    fun refreshPaynaraDevice() = updatePaynaraDevice(enroll = false)

    @Synchronized
    fun enrollPaynaraDevice() = updatePaynaraDevice(enroll = true)

    // Reads, or with `enroll` registers, the device status in one launched job; both need the
    // wallet flow, no job, window or pending action.
    private fun updatePaynaraDevice(enroll: Boolean) {
        val lease = paynaraProfileLease() ?: return
        val paynaraApi = requireNotNull(paynaraApi)
        if (!paynaraApi.walletFlow || busy || external != null || pendingAction != null) return
        // Enrollment is only offered for a device this lease reports as unregistered.
        if (enroll && paynaraDevice?.takeIf { it.first === lease }?.second?.status != "unregistered") return
        launch { activeLease, cancel, gen ->
            check(activeLease === lease)
            readPaynaraDevice(lease, cancel, gen, enroll)
        }
    }

    // Removes this phone's device from the Paynara wallet; offered for any recorded status but
    // "unregistered", under the same guards as enrollment.
    @Synchronized
    fun deregisterDevice() {
        val lease = paynaraProfileLease() ?: return
        val paynaraApi = requireNotNull(paynaraApi)
        if (!paynaraApi.walletFlow || busy || external != null || pendingAction != null) return
        // Both a missing status and "unregistered" refuse deregistration, so only a device this
        // lease knows as registered can be removed.
        if (paynaraDevice?.takeIf { it.first === lease }?.second?.status in setOf(null, "unregistered")) return
        launch { activeLease, cancel, gen ->
            check(activeLease === lease)
            readPaynaraDevice(lease, cancel, gen, deregister = true)
        }
    }

    // Performs one device call, deregister taking precedence over enroll and enroll over a plain
    // status read. A 401 is rethrown as `OfficeApiFailure(401)`, so `launch` rejects the lease and
    // clears the session. Any other failure forgets the status and flags a device issue for this
    // lease. Results are dropped when the job is no longer active.
    private fun readPaynaraDevice(lease: OfficeLease, cancel: OfficeCancellation, gen: Long, enroll: Boolean = false, deregister: Boolean = false) {
        val paynaraApi = requireNotNull(paynaraApi)
        try {
            val status = if (deregister) paynaraApi.deregisterDevice(lease, cancel)
                else if (enroll) paynaraApi.enrollDevice(lease, cancel) else paynaraApi.deviceStatus(lease, cancel)
            synchronized(this) {
                if (active(gen, lease)) {
                    paynaraDevice = lease to status
                    paynaraDeviceIssue = null
                    changed()
                }
            }
        } catch (error: Exception) {
            if (error is OfficePaynaraTHBFailure && error.status == 401) throw OfficeApiFailure(401, null, null)
            synchronized(this) {
                if (active(gen, lease)) {
                    paynaraDevice = null
                    paynaraDeviceIssue = lease
                    changed()
                }
            }
        }
    }

    // Builds the paynara screen state from the journal and in-memory fields; every journal read is
    // wrapped so a storage failure shows as the "storage" issue instead of throwing. An unreadable
    // confirmation flag defaults to true, which keeps a payment from being offered as unconfirmed.
    // Result, history and draft fields are shown only when paired with this lease instance.
    @Synchronized
    fun paynaraView(): OfficePaynaraTHBView? {
        val lease = paynaraProfileLease() ?: return null
        val journal = requireNotNull(paynaraJournal)
        val current = runCatching { journal.current(lease) }
        val requiresConfirmation = runCatching {
            val attempt = current.getOrThrow()
            attempt != null && journal.confirmationStarted(lease, attempt)
        }
        val history = paynaraHistory
            ?.takeIf { it.first === lease }
            ?.second
        val saved = runCatching { journal.savedAttempts(lease) }
            .getOrDefault(emptyList())
        // Request ids from the current attempt, server history and saved attempts are merged and
        // deduplicated before recipient lookups; ids whose lookup fails are left out of the map.
        val requestIds = buildSet {
            current.getOrNull()?.let { add(it) }
            addAll(history.orEmpty().map { it.requestId })
            addAll(saved.map { it.requestId })
        }
        val recipients = requestIds.mapNotNull { requestId ->
            runCatching { journal.recipient(lease, requestId) }
                .getOrNull()
                ?.let { requestId to it }
        }.toMap()
        // The QR terms' currency and fixed amount are shown only while a draft for this lease
        // exists; otherwise the currency comes from the journal and falls back to THB.
        val qrFlight = paynaraQr?.takeIf { it.first === lease }
        return OfficePaynaraTHBView(
            qrFlight != null,
            current.getOrNull(),
            paynaraResult
                ?.takeIf {
                    it.first === lease && it.second.requestId == current.getOrNull()
                }?.second,
            // Unreadable journal state is reported as a storage issue.
            if (current.isSuccess && requiresConfirmation.isSuccess) {
                paynaraIssue?.takeIf { it.first === lease }?.second
            } else {
                "storage"
            },
            requireNotNull(paynaraApi).walletFlow,
            requiresConfirmation.getOrDefault(true),
            history,
            paynaraHistoryResult
                ?.takeIf { it.first === lease }?.second,
            paynaraHistoryIssue
                ?.takeIf { it.first === lease }?.second,
            paynaraDevice
                ?.takeIf { it.first === lease }?.second,
            paynaraDeviceIssue === lease,
            paynaraQrTerms
                ?.takeIf { qrFlight != null }
                ?.currency
                ?: runCatching { journal.currency(lease) }
                    .getOrDefault(OfficePaynaraCurrency.THB),
            paynaraAmount
                ?.takeIf { it.first === lease }?.second.orEmpty(),
            paynaraQrTerms
                ?.takeIf { qrFlight != null }?.fixedMinor,
            paynaraHistorySelection
                ?.takeIf { it.first === lease }?.second,
            saved,
            recipients
        )
    }

    // Opens the scanner for a paynara QR; it is refused while the journal holds a current attempt,
    // and an unreadable journal counts as not idle.
    @Synchronized
    fun beginPaynaraScannerWindow(): OfficeExternalTicket? {
        val lease = paynaraLease() ?: return null
        if (busy || external != null || pendingAction != null) return null
        val idle = runCatching {
            requireNotNull(paynaraJournal).current(lease) == null
        }.getOrDefault(false)
        if (!idle) return null
        val ticket = OfficeExternalTicket(OfficeExternalKind.SCANNER)
        val window = ExternalWindow(
            ticket,
            lease,
            selected,
            null,
            currentId,
            monotonic(),
            generation
        )
        window.accountId = profileState?.view(lease)?.account?.string("accountId")
        // This flag routes the scanned value to `acceptPaynaraQr` instead of the office resolve
        // path, and keeps a failed scan from triggering an access re-read.
        window.paynaraTHB = true
        external = window
        changed()
        return ticket
    }

    // Validates a scanned or typed QR and stores it as the draft. Outside the wallet flow only the
    // boundedness check applies. In the wallet flow the terms must parse and their currency must
    // match the journal's selected currency. A rejection clears the draft and reports "storage"
    // when the selected currency is unreadable, else "input". Success replaces the draft and
    // pre-fills a fixed amount when the QR carries one.
    private fun acceptPaynaraQr(
        lease: OfficeLease,
        raw: String
    ) {
        val walletFlow = paynaraApi?.walletFlow == true
        val quoted = if (walletFlow) {
            OfficePaynaraTHBProtocol.qrTerms(raw)
        } else {
            null
        }
        val selectedCurrency = if (walletFlow) {
            runCatching {
                requireNotNull(paynaraJournal).currency(lease)
            }.getOrNull()
        } else {
            null
        }
        // In the wallet flow the QR currency has to match the selected currency.
        if (!OfficePaynaraTHBProtocol.qrIsBounded(raw) ||
            walletFlow && (
                quoted == null ||
                    selectedCurrency != quoted.currency
                )
        ) {
            paynaraQr = null
            paynaraQrTerms = null
            paynaraAmount = null
            paynaraIssue = lease to
                if (walletFlow && selectedCurrency == null) {
                    "storage"
                } else {
                    "input"
                }
            return
        }
        paynaraQr = lease to raw
        paynaraQrTerms = quoted
        paynaraAmount = quoted?.fixedInput?.let { lease to it }
        paynaraIssue = null
    }

    @Synchronized
    fun setPaynaraManualQr(raw: String) {
        val lease = paynaraLease() ?: return
        if (busy || external != null || pendingAction != null) return
        val idle = runCatching {
            requireNotNull(paynaraJournal).current(lease) == null
        }.getOrDefault(false)
        if (!idle) return
        acceptPaynaraQr(lease, raw)
        changed()
    }

    // Changes the wallet currency only with no draft for this lease and no current attempt,
    // because a draft's currency must match the selection; an unchanged currency is a no-op, and a
    // storage exception from `selectCurrency` reaches the caller.
    @Synchronized
    fun selectPaynaraCurrency(
        currency: OfficePaynaraCurrency
    ) {
        val lease = paynaraLease() ?: return
        val journal = requireNotNull(paynaraJournal)
        if (
            paynaraApi?.walletFlow != true ||
            busy || external != null || pendingAction != null ||
            paynaraQr?.first === lease
        ) {
            return
        }
        val idle = runCatching { journal.current(lease) == null }
            .getOrDefault(false)
        if (!idle) return
        val selected = runCatching { journal.currency(lease) }
            .getOrNull()
        if (selected == currency) return
        journal.selectCurrency(lease, currency)
        paynaraAmount = null
        paynaraIssue = null
        changed()
    }

    // Drops the scanned QR draft, only in the wallet flow and only while no attempt is in
    // progress.
    @Synchronized
    fun discardPaynaraQrDraft() {
        val lease = paynaraLease() ?: return
        val journal = requireNotNull(paynaraJournal)
        if (
            paynaraApi?.walletFlow != true ||
            busy || external != null || pendingAction != null ||
            paynaraQr?.first !== lease
        ) {
            return
        }
        val idle = runCatching { journal.current(lease) == null }
            .getOrDefault(false)
        if (!idle) return
        paynaraQr = null
        paynaraQrTerms = null
        paynaraAmount = null
        paynaraIssue = null
        changed()
    }

    @Synchronized
    fun editPaynaraAmount(value: String) {
        val lease = paynaraLease() ?: return
        if (busy || external != null) return
        // Amount text is only stored here, bounded to 13 characters and only for drafts without a
        // fixed amount; parsing happens in `startPaynaraCheck`.
        if (
            paynaraQr?.first !== lease ||
            paynaraQrTerms?.fixedMinor != null ||
            value.length > 13
        ) {
            return
        }
        paynaraAmount = lease to value
        changed()
    }

    // Starts a payment check for the current QR draft. A fixed amount is used when the entered
    // text equals the QR's fixed input, otherwise the text is parsed for the currency and
    // unparseable input does nothing. In the wallet flow the amount must be accepted by the
    // currency unless the approved device uses the office budget, and must equal any fixed amount.
    // The job saves a new request id in the journal before calling the API.
    @Synchronized
    fun startPaynaraCheck(enteredAmount: String) {
        val lease = paynaraLease() ?: return
        val journal = requireNotNull(paynaraJournal)
        val api = requireNotNull(paynaraApi)
        val qrDraft = paynaraQr ?: return
        if (qrDraft.first != lease) return
        val qr = qrDraft.second
        val terms = paynaraQrTerms
        val currency = if (api.walletFlow) {
            terms?.currency ?: return
        } else {
            OfficePaynaraCurrency.THB
        }
        // Example: fixed input "100.00" with fixed minor 10000 and entered "100.00" gives 10000;
        // entered "90" falls back to parsing and then fails the fixed-amount check in the wallet
        // flow.
        val amount = terms
            ?.takeIf { it.fixedInput == enteredAmount }
            ?.fixedMinor
            ?: OfficePaynaraTHBProtocol.amountMinor(enteredAmount, currency)
            ?: return
        val readableDevice = paynaraDevice
            ?.takeIf { it.first == lease }
            ?.second
            ?.takeIf { it.approved && it.usesOfficeBudget } != null
        if (api.walletFlow && ((!readableDevice && !currency.accepts(amount)) || terms?.fixedMinor?.let { it != amount } == true)) return
        if (busy || external != null || pendingAction != null) return
        if (!runCatching { journal.current(lease) == null }.getOrDefault(false)) {
            return
        }
        launch { activeLease, cancel, gen ->
            // The request id is saved in the journal before the check is sent.
            val requestId = UUID.randomUUID().toString()
            // The draft must still hold the same raw QR when the job starts; after a successful
            // save the draft is cleared so the same QR cannot be checked twice.
            synchronized(this) {
                check(
                    active(gen, lease) && activeLease == lease &&
                        paynaraQr?.second == qr
                )
                val saved = runCatching {
                    journal.saveFirst(lease, requestId, terms?.merchantName)
                }.isSuccess
                // A failed journal save stops before any network call, so no check exists on the
                // server without a local record.
                if (!saved) {
                    paynaraIssue = lease to "storage"
                    changed()
                    return@launch
                }
                paynaraQr = null
                paynaraQrTerms = null
                paynaraAmount = null
                paynaraResult = null
                paynaraIssue = null
            }
            paynaraReadResult(lease, gen, historical = false) {
                api.check(
                    lease,
                    requestId,
                    qr,
                    amount,
                    currency,
                    cancel,
                    readableDevice
                )
            }
        }
    }

    // Re-reads the current attempt's result and, in the wallet flow, the device status in the same
    // job; nothing happens without a current attempt.
    @Synchronized
    fun readPaynaraCheck() {
        val lease = paynaraLease() ?: return
        val api = requireNotNull(paynaraApi)
        val requestId = runCatching {
            requireNotNull(paynaraJournal).current(lease)
        }.getOrNull() ?: return
        if (busy || external != null || pendingAction != null) return
        launch { activeLease, cancel, gen ->
            check(activeLease == lease)
            paynaraReadResult(lease, gen, historical = false) { api.read(lease, requestId, cancel) }
            if (api.walletFlow) readPaynaraDevice(lease, cancel, gen)
        }
    }

    // Sends a payment only for a checked result on the current attempt whose quote fingerprint
    // matches the one the user saw, is within the allowance, is payment-enabled and has not
    // expired. Expiry is compared with the system clock here and again just before sending. The
    // device status is re-read after the call in the same job.
    @Synchronized
    fun confirmPaynaraPayment(fingerprint: String) {
        val lease = paynaraLease() ?: return
        val api = requireNotNull(paynaraApi)
        val journal = requireNotNull(paynaraJournal)
        val snapshot = paynaraView() ?: return
        val attempt = snapshot.attempt ?: return
        val result = snapshot.result ?: return
        val quote = result.quote ?: return
        val amount = result.checkedMinor ?: return
        if (
            snapshot.issue != null ||
            !snapshot.withinAllowance(amount, result.currency) ||
            !api.walletFlow ||
            busy ||
            external != null ||
            pendingAction != null ||
            snapshot.confirmationStarted ||
            !result.paymentEnabled ||
            result.status != "checked" ||
            quote.fingerprint != fingerprint ||
            !Instant.now().isBefore(quote.expiresAt)
        ) {
            return
        }
        launch { activeLease, cancel, gen ->
            check(activeLease == lease)
            paynaraReadResult(lease, gen, historical = false) {
                api.confirm(
                    lease, attempt, fingerprint, amount, result.currency, cancel
                ) {
                    // Runs right before the payment is sent: rechecks the state and reserves the confirmation.
                    synchronized(this) {
                        // The result is compared by identity, so any newer read replacing
                        // `paynaraResult` aborts the send.
                        cancel.check()
                        val current = paynaraView()
                        check(
                            active(gen, lease) &&
                                current?.attempt == attempt &&
                                current.result === result &&
                                current.issue == null &&
                                !current.confirmationStarted &&
                                current.withinAllowance(amount, result.currency) &&
                                Instant.now().isBefore(quote.expiresAt)
                        )
                        val confirmationDurable = runCatching {
                            journal.reserveConfirmation(lease, attempt, result.providerRecipient)
                            Unit
                        }.isSuccess
                        // A failed reservation throws `OfficeStorageUncertain`, which
                        // `paynaraReadResult` reports as "storage", and the payment is not sent.
                        if (!confirmationDurable) throw OfficeStorageUncertain()
                        paynaraResult = null
                        paynaraIssue = null
                        changed()
                    }
                }
            }
            readPaynaraDevice(lease, cancel, gen)
        }
    }

    // Loads server history for the wallet flow; a device access denial forgets the device status,
    // which makes `paynaraLease()` return null until the status is read again.
    @Synchronized
    fun loadPaynaraHistory() {
        val lease = paynaraLease() ?: return
        val api = requireNotNull(paynaraApi)
        if (!api.walletFlow || busy || external != null || pendingAction != null) return
        launch { activeLease, cancel, gen ->
            check(activeLease == lease)
            try {
                val items = api.history(lease, cancel)
                synchronized(this) {
                    if (active(gen, lease)) {
                        paynaraHistory = lease to items
                        paynaraHistoryIssue = null
                        changed()
                    }
                }
            } catch (error: Exception) {
                if (error is OfficePaynaraTHBFailure && error.status == 401) throw OfficeApiFailure(401, null, null)
                synchronized(this) {
                    if (active(gen, lease)) {
                        if (error is OfficePaynaraTHBFailure && error.code == "device_access_denied") {
                            paynaraDevice = null
                            paynaraDeviceIssue = lease
                        }
                        paynaraHistoryIssue = lease to "unknown"
                        changed()
                    }
                }
            }
        }
    }

    @Synchronized
    fun closePaynaraHistoryItem() {
        paynaraHistorySelection = null
        paynaraHistoryResult = null
        paynaraHistoryIssue = null
        changed()
    }

    // Opens one history entry. Its currency comes from the server history row, else from a saved
    // attempt, and an id found in neither does nothing. Selecting a different id clears the
    // previous result. The read must return the same currency; a mismatch fails the requirement
    // and is shown as "unknown".
    @Synchronized
    fun readPaynaraHistoryItem(id: String) {
        val lease = paynaraLease() ?: return
        val api = requireNotNull(paynaraApi)
        if (!api.walletFlow || busy || external != null || pendingAction != null) return
        val summary = paynaraHistory
            ?.takeIf { it.first == lease }
            ?.second
            ?.firstOrNull { it.requestId == id }
        val saved = runCatching {
            requireNotNull(paynaraJournal).savedAttempts(lease)
                .firstOrNull { it.requestId == id }
        }.getOrNull()
        val currency = summary?.currency ?: saved?.currency ?: return
        if (paynaraHistorySelection?.second != id) paynaraHistoryResult = null
        paynaraHistorySelection = lease to id
        launch { activeLease, cancel, gen ->
            check(activeLease == lease)
            synchronized(this) {
                check(active(gen, lease))
                paynaraHistoryIssue = null
            }
            paynaraReadResult(lease, gen, historical = true) {
                api.read(lease, id, cancel).also {
                    require(it.currency == currency)
                }
            }
            readPaynaraDevice(lease, cancel, gen)
        }
    }

    // Runs one paynara read or action and stores its result for either the live attempt or the
    // history panel. Failures map to issue codes, for example "check_identity_conflict" becomes
    // "review" and an unknown code becomes "unknown". A 401 is rethrown so `launch` rejects the
    // lease, and "device_access" also forgets the device status. Remembering the provider
    // recipient is best effort; its failure is ignored.
    private fun paynaraReadResult(
        lease: OfficeLease,
        seen: Long,
        historical: Boolean = false,
        read: () -> OfficePaynaraTHBResult,
    ) {
        try {
            val result = read()
            synchronized(this) {
                // This return leaves `paynaraReadResult` entirely, because `synchronized` is
                // inline; a result for a reset session is dropped.
                if (!active(seen, lease)) return
                if (historical) {
                    paynaraHistoryResult = lease to result
                    paynaraHistoryIssue = null
                } else {
                    result.providerRecipient?.let { recipient ->
                        runCatching { paynaraJournal!!.rememberProviderRecipient(lease, result.requestId, recipient) }
                    }
                    paynaraResult = lease to result
                    paynaraIssue = null
                }
                changed()
            }
        } catch (failure: Exception) {
            if ((failure as? OfficePaynaraTHBFailure)?.status == 401) {
                throw OfficeApiFailure(401, null, null)
            }
            val reason = when (failure) {
                is OfficeStorageUncertain -> "storage"
                is OfficePaynaraTHBFailure -> when (failure.code) {
                    "check_not_found" -> "not_found"
                    "check_review_required", "check_identity_conflict" -> "review"
                    "device_access_denied" -> "device_access"
                    "check_input_not_supported" -> "input"
                    "payment_disabled" -> "payment_disabled"
                    "payment_limit" -> "payment_limit"
                    else -> "unknown"
                }
                else -> "unknown"
            }
            synchronized(this) {
                if (!active(seen, lease)) return
                if (reason == "device_access") {
                    paynaraDevice = null
                    paynaraDeviceIssue = lease
                }
                if (historical) paynaraHistoryIssue = lease to reason else paynaraIssue = lease to reason
                changed()
            }
        }
    }

    // Asks the server to abandon the current attempt when the view allows it; the answer is stored
    // like any other read result.
    @Synchronized
    fun abandonPaynaraCheck() {
        val lease = paynaraLease() ?: return
        val client = requireNotNull(paynaraApi)
        val view = paynaraView() ?: return
        val attempt = view.attempt ?: return
        if (busy || external != null || pendingAction != null || !view.canAbandon) return
        launch { activeLease, cancel, gen ->
            check(activeLease === lease)
            synchronized(this) {
                check(active(gen, lease))
                paynaraIssue = null
            }
            paynaraReadResult(lease, gen) { client.abandon(lease, attempt, cancel) }
        }
    }

    // Removes a submitted attempt from the local journal only, with no server call; on success
    // every draft and history selection is cleared, otherwise a storage issue is shown.
    @Synchronized
    fun leaveSubmittedPaynaraAttempt() {
        val lease = paynaraLease() ?: return
        val view = paynaraView() ?: return
        val attempt = view.attempt ?: return
        if (busy || external != null || pendingAction != null || !view.canLeaveSubmitted) return
        val removed = runCatching { paynaraJournal!!.leaveSubmittedAttempt(lease, attempt) }
        if (removed.isSuccess) {
            paynaraQr = null
            paynaraQrTerms = null
            paynaraAmount = null
            paynaraResult = null
            paynaraIssue = null
            paynaraHistorySelection = null
            paynaraHistoryResult = null
        } else {
            paynaraIssue = lease to "storage"
        }
        changed()
    }

    // Clears a finished attempt from the journal when the view allows it; a storage failure keeps
    // the attempt and shows "storage".
    @Synchronized
    fun clearPaynaraCheck() {
        val lease = paynaraLease() ?: return
        val view = paynaraView() ?: return
        val attempt = view.attempt ?: return
        if (busy || external != null || !view.canClear) return
        val removed = runCatching { paynaraJournal!!.clear(lease, attempt) }
        if (removed.isSuccess) {
            paynaraQr = null
            paynaraQrTerms = null
            paynaraAmount = null
            paynaraResult = null
            paynaraIssue = null
        } else {
            paynaraIssue = lease to "storage"
        }
        changed()
    }

    @Synchronized
    fun switchPaymentAccount() {
        // Refused while an operation is loaded, so an account switch never detaches a running
        // operation from its account.
        if (busy || intent != null || external != null) return
        val lease = account.current() ?: return
        // The stored selection is cleared before the reset so the next accounts read shows the
        // choice again instead of restoring the old account.
        profileState?.clearSelection(lease)
        context = null
        selected = null
        remoteOrder = null
        kycProfileRefreshKey = null
        invalidate()
        changed()
        readPaymentAccounts()
    }

    /**
     * Removes a passkey account from this phone: logout drops its saved sign-in and the stored
     * account choice. The service keeps the account and the payments made.
     */
    @Synchronized
    fun removeAccount() {
        val lease = account.current() ?: return
        // Device-key sessions cannot be removed this way, and removal waits for any running job.
        if (lease.deviceKey || busy || closed) return
        logout()
    }

    // Signs out fully. The stored account choice is cleared best effort, drafts and deferred rows
    // are dropped, and `invalidate()` runs before `account.logout()` so running jobs already fail
    // their checks. Session, kit, auth flags and the loaded operation are then cleared.
    // `blockedAcceptOrders` and the read deadlines are kept.
    @Synchronized
    fun logout() {
        val lease = account.current()
        if (lease != null) runCatching { store.selectAccount(lease.identity, null) }
        editedDraft = null
        operationReadFailed = false
        automaticReads = 0
        deferredLease = null
        deferredResolutions.clear()
        paynaraQr = null
        paynaraResult = null
        paynaraIssue = null
        invalidate()
        account.logout()
        profileState?.bind(null)
        remoteOrder = null
        recoveryKit = null
        kitRequiresPasskeyLogin = false
        authFailed = false
        authUncertain = false
        enrollmentIssue = null
        deviceKeyFailed = false
        acceptSaved = null
        selected = null
        context = null
        intent = null
        records = emptyList()
        currentId = null
        changed()
    }

    // Ticket for a UI action; `accepts` checks it later against the current generation and
    // selected choice, so any reset or choice change turns old tickets stale.
    @Synchronized
    fun ticket(): OfficeUiTicket = OfficeUiTicket(generation, selected)

    @Synchronized
    fun accepts(ticket: OfficeUiTicket): Boolean =
        !closed && visible && ticket.generation == generation && ticket.context == selected && account.current() != null

    @Synchronized
    fun startRegistration(
        invite: String,
        deliver: (OfficeChallenge?) -> Unit,
    ) {
        // Invites with this prefix go to device-key login when supported; any other invite, or no
        // device-key support, starts passkey registration.
        if (account.deviceKeySupported && invite.startsWith("KCDEVICE2_")) startDeviceKeyLogin(invite)
        else beginOfficeEnrollment("registration", invite, null, deliver)
    }

    // Signs in with a device key on the worker. The flow is refused with a kit shown, a window
    // open or someone signed in. The callback given to `account.deviceKeyLogin` re-checks the
    // login is still current before its inner step. Success needs a device-key result for this
    // ticket and a successful `complete`, and then refreshes the device status; anything else
    // cancels the ticket and shows the device-key failure.
    @Synchronized
    fun startDeviceKeyLogin(invite: String? = null) {
        if (!account.deviceKeySupported || busy || !visible || closed || external != null || account.current() != null || recoveryKit != null) return
        invalidate()
        authFailed = false
        authUncertain = false
        enrollmentIssue = null
        deviceKeyFailed = false
        // Device-key logins always begin under this fixed subject.
        val work = account.begin(OFFICE_DEVICE_SUBJECT)
        pendingLogin = work
        val requested = generation
        val token = OfficeCancellation()
        cancellation = token
        busy = true
        changed()
        worker.execute {
            val result = runCatching {
                synchronized(this) {
                    check(activeLogin(requested, work))
                    token.check()
                }
                account.deviceKeyLogin(work, invite, token) {
                    synchronized(this) {
                        check(activeLogin(requested, work))
                        token.check()
                    }
                }
            }.getOrNull()
            synchronized(this) {
                // A login replaced by a reset or a newer login is cancelled here, and none of its
                // state is written.
                if (!activeLogin(requested, work)) {
                    account.cancel(work)
                    return@execute
                }
                busy = false
                cancellation = null
                pendingLogin = null
                if (result?.deviceKey == true && result.ticket === work && runCatching {
                        account.complete(result)
                    }.getOrNull() == true) {
                    refreshPaynaraDevice()
                } else {
                    account.cancel(work)
                    deviceKeyFailed = true
                }
                changed()
            }
        }
    }

    @Synchronized
    fun startRecovery(
        subject: String,
        code: String,
        deliver: (OfficeChallenge?) -> Unit,
    ) {
        beginOfficeEnrollment("recovery", code, subject, deliver)
    }

    // Starts registration or recovery. A binding that cannot be built refuses silently before any
    // reset. The stored auth intent for this kind and identity is reused, or else created and read
    // back so its request id is the one stored. An intent whose finish was already claimed is
    // refused and marked uncertain, since the server may have completed it. The challenge is
    // fetched on the worker and delivered under the lock.
    private fun beginOfficeEnrollment(
        kind: String,
        secret: String,
        subject: String?,
        delivered: (OfficeChallenge?) -> Unit,
    ) {
        if (busy || !visible || closed || external != null || account.current() != null || recoveryKit != null) return
        val identity = runCatching {
            OfficeAuthIntent.binding(kind, account.environment, secret, subject)
        }.getOrNull() ?: return
        invalidate()
        authFailed = false
        authUncertain = false
        enrollmentIssue = null
        deviceKeyFailed = false

        val work = account.begin(subject)
        pendingLogin = work
        loginStarted = monotonic()
        val requested = generation
        val token = OfficeCancellation()
        cancellation = token
        busy = true
        changed()
        worker.execute {
            var finishUncertain = false
            val result = runCatching {
                var authAttempt = store.authIntent(kind, identity)
                if (authAttempt == null) {
                    authAttempt = OfficeAuthIntent(kind, identity, OfficeIntent.key(), false)
                    store.insertAuthIntent(authAttempt)
                    // Read-back check: if another insert for the same kind and identity won, this
                    // attempt fails rather than using a request id the store does not hold.
                    require(store.authIntent(kind, identity)?.requestId == authAttempt.requestId)
                }
                // Recorded before the requirement below, so the failure path can tell a claimed
                // finish from other failures.
                finishUncertain = authAttempt.finishClaimed
                require(!authAttempt.finishClaimed)
                synchronized(this) {
                    check(activeLogin(requested, work))
                    token.check()
                }
                if (kind == "registration") {
                    account.registrationChallenge(work, secret, authAttempt, token)
                } else {
                    account.recoveryChallenge(
                        work, requireNotNull(subject), secret, authAttempt, token,
                    )
                }
            }.getOrNull()
            synchronized(this) {
                if (!activeLogin(requested, work)) {
                    account.cancel(work)
                    return@execute
                }
                busy = false
                cancellation = null
                pendingChallenge = result
                if (result == null) {
                    authFailed = true
                    authUncertain = finishUncertain
                    account.cancel(work)
                    pendingLogin = null
                }
                changed()
                delivered(result)
            }
        }
    }

    // A login job may still write only if nothing reset the runtime, the screen is shown, its
    // ticket is still the pending login and nobody signed in meanwhile.
    private fun activeLogin(
        seen: Long,
        work: PaymentLoginTicket,
    ): Boolean =
        !closed && visible && generation == seen && pendingLogin === work && account.current() == null

    @Synchronized
    fun acknowledgeRecoveryCodes() {
        if (!visible || closed || busy || recoveryKit == null) return
        val requiresLogin = kitRequiresPasskeyLogin
        recoveryKit = null
        kitRequiresPasskeyLogin = false
        changed()
        // A kit that required passkey login leaves the user signed out, so nothing is read;
        // otherwise the signed-in session continues to payment accounts.
        if (!requiresLogin && account.current() != null) readPaymentAccounts()
    }

    @Synchronized
    fun rotateRecoveryCodes() {
        if (busy || !visible || closed || external != null || recoveryKit != null) return
        // Device-key sessions have no recovery codes to rotate.
        val lease = account.current()?.takeUnless { it.deviceKey } ?: return
        invalidate()
        authFailed = false
        authUncertain = false

        val requested = generation
        val token = OfficeCancellation()
        cancellation = token
        busy = true
        changed()
        worker.execute { runRecoveryRotation(lease, token, requested) }
    }

    // Worker body of a recovery code rotation: the lease is always rejected afterwards,
    // and the session is cleared so the new kit is shown before signing in again.
    private fun runRecoveryRotation(lease: OfficeLease, poll: OfficeCancellation, observed: Long) {
        val kit = runCatching {
            synchronized(this) {
                // The lease and token are checked under the lock before the network call, so a
                // reset between scheduling and running stops the rotation.
                check(active(observed, lease))
                poll.check()
            }
            account.rotate(lease, poll)
        }.getOrNull()
        synchronized(this) {
            account.reject(lease)
            // A rotation that finishes after a reset or while hidden writes nothing further;
            // `invalidate` already cleared `busy`.
            if (closed || generation != observed || !visible) return
            profileState?.bind(null)
            context = null; selected = null; intent = null; records = emptyList()
            currentId = null
            busy = false; cancellation = null
            recoveryKit = kit
            kitRequiresPasskeyLogin = true
            // With no kit returned both failure and uncertainty are reported, and the user is
            // signed out either way.
            authFailed = kit == null
            authUncertain = kit == null
            changed()
        }
    }

    // Fetches a new passkey challenge on the worker after a full reset of login state and the
    // loaded operation; the challenge, or null on failure, is delivered under the lock once the
    // login is confirmed current.
    fun beginLogin(deliver: (OfficeChallenge?) -> Unit) = synchronized(this) {
        if (busy || !visible || closed || recoveryKit != null) return@synchronized
        invalidate(); authFailed = false; authUncertain = false
        enrollmentIssue = null; deviceKeyFailed = false; context = null; selected = null; intent = null; records = emptyList()
        val ticket = account.begin()
        pendingLogin = ticket; loginStarted = monotonic()
        val observed = generation
        val poll = OfficeCancellation()
        cancellation = poll
        busy = true; changed()
        worker.execute {
            val created = runCatching { account.challenge(ticket, poll) }.getOrNull()
            synchronized(this) {
                if (!activeLogin(observed, ticket)) {
                    account.cancel(ticket)
                    return@synchronized
                }
                busy = false; cancellation = null
                pendingChallenge = created
                if (created == null) {
                    authFailed = true
                    account.cancel(ticket)
                    pendingLogin = null
                }
                changed()
                deliver(created)
            }
        }
    }

    // Sends the assertion for the pending challenge. A stale or timed-out challenge is cancelled
    // right away. On the worker the store claims the auth finish for challenges that carry an auth
    // intent, so one intent is never finished twice, and the outcome goes to `completeLogin`.
    fun finishLogin(challenge: OfficeChallenge, assertion: String) = synchronized(this) {
        if (!visible || closed || busy || external != null ||
            pendingChallenge !== challenge || pendingLogin !== challenge.ticket ||
            monotonic() - loginStarted !in 0..120_000) {
            account.cancel(challenge.ticket)
            return@synchronized
        }
        val observed = generation
        val poll = OfficeCancellation()
        cancellation = poll
        busy = true; changed()
        worker.execute {
            val verified = runCatching {
                synchronized(this) {
                    check(activeLogin(observed, challenge.ticket))
                    poll.check()
                    challenge.intent?.let { require(store.claimAuthFinish(it)) }
                }
                account.finish(challenge, assertion, poll)
            }.getOrNull()
            synchronized(this) {
                if (!activeLogin(observed, challenge.ticket)) {
                    account.cancel(challenge.ticket)
                    return@synchronized
                }
                busy = false; cancellation = null
                completeLogin(challenge, verified)
            }
        }
    }

    // Three outcomes. A fresh verified login is completed. A fresh login that only yields a
    // recovery kit is cancelled, and the kit is shown for a later passkey sign-in. Anything else
    // fails, uncertain when the challenge created a credential. Example: a verified login arriving
    // 121 s after start is not fresh and therefore fails. Payment reads start only after
    // completion without a kit.
    private fun completeLogin(challenge: OfficeChallenge, verified: OfficeVerifiedLogin?) {
        val fresh = pendingChallenge === challenge && verified?.ticket === challenge.ticket &&
            monotonic() - loginStarted in 0..120_000
        val recoveryOnly = fresh && verified?.requiresPasskeyLogin == true
        val completed = fresh && !recoveryOnly &&
            runCatching { account.complete(challenge, requireNotNull(verified)) }.getOrDefault(false)
        pendingLogin = null; pendingChallenge = null
        if (!completed && !recoveryOnly) {
            authFailed = true; authUncertain = challenge.creation
            account.cancel(challenge.ticket)
        } else {
            if (recoveryOnly) account.cancel(challenge.ticket)
            authFailed = false; authUncertain = false
            val kit = requireNotNull(verified).recoveryKit
            recoveryKit = kit
            kitRequiresPasskeyLogin = recoveryOnly
            if (kit == null && completed) {
                if (profileApi != null) readPaymentAccounts() else loadContext()
            }
        }
        changed()
    }

    // Only the caller's own pending challenge can be cancelled; a stale one is ignored.
    fun cancelLogin(challenge: OfficeChallenge) = synchronized(this) {
        if (pendingLogin !== challenge.ticket || pendingChallenge !== challenge) return@synchronized
        account.cancel(challenge.ticket); invalidate(); changed()
    }

    // The shared freshness test for background work: not closed, visible, same generation and the
    // very same lease object still signed in.
    private fun active(observed: Long, lease: OfficeLease): Boolean =
        !closed && visible && generation == observed && account.current() === lease

    // Runs one job on the worker after an optional delay, with a fresh cancellation token and
    // `busy` set. The job re-checks freshness before starting. A failure clears action and
    // financial state and either rejects the lease on 401 or shows a message and delays the next
    // read. The finally block clears `busy` for the same generation, then starts at most one
    // follow-up: profile refresh, didit discovery, profile context, or else the waiting scan and
    // pending action.
    private fun launch(
        expectedDelayMs: Long = 0,
        block: (OfficeLease, OfficeCancellation, Long) -> Unit,
    ) {
        if (closed || !visible || busy || external != null) return
        val lease = account.current() ?: return
        cancelPoll()
        busy = true
        val observed = generation
        val poll = OfficeCancellation()
        cancellation = poll
        changed()
        worker.schedule({
            try {
                synchronized(this) { check(active(observed, lease)); poll.check() }
                block(lease, poll, observed)
            } catch (error: Exception) {
                synchronized(this) {
                    if (!active(observed, lease)) return@synchronized
                    // With an operation loaded the failure is remembered, which stops automatic
                    // polling until the user reads again.
                    failPendingAction(); operationReadFailed = currentId != null
                    scannerRead = null; consent = null; financialFresh = false; nextReceipt = null
                    qrEntry = null; inventory = null
                    if (error is OfficeHistoryFull) {
                        message = "Saved history is full. No new operation was saved or sent. Existing operations remain available."
                    } else if (error is OfficeApiFailure && error.status == 401 || error is OfficeProfileFailure && error.status == 401) {
                        account.reject(lease); invalidate()
                        context = null; selected = null; intent = null; records = emptyList()
                        message = "Sign in again to recover the stored operation."
                    } else {
                        if (error is OfficeProfileFailure) profileState?.error(error.problem())
                        message = when {
                            error is OfficeStorageUncertain ->
                                "Close and reopen office payments to recover the saved operation."
                            currentId == null -> "Office information is unavailable. Try again."
                            else -> "The result is not confirmed. Read the saved operation to recover it."
                        }
                        // Wait for the longer of the two server retry hints.
                        val validServerDelay = (error as? OfficeApiFailure)?.retryAfterMs ?: 0L
                        val serverDelay = (error as? OfficeApiFailure)?.error?.fields?.get("retryAfterMs")
                            ?.let { it as? ONumber }?.value?.toLong() ?: 0L
                        // Example: `retryAfterMs` 10 000 with backoff 3 000 sets both deadlines to
                        // now + 10 000 and doubles backoff to 6 000. With an operation loaded,
                        // `schedule` then only cancels the poll, because the failure flag was just
                        // set.
                        delayRead(maxOf(validServerDelay, serverDelay))
                        schedule(observed, lease)
                    }
                }
            } finally {
                synchronized(this) {
                    // A job outlived by a reset leaves `busy` alone; the reset already cleared it
                    // and a newer job may own it now.
                    if (generation != observed) return@synchronized
                    busy = false; cancellation = null; changed()
                    when {
                        profileRefreshPending && active(observed, lease) -> {
                            readPaymentAccounts()
                        }
                        diditDiscoveryPending && active(observed, lease) -> {
                            diditDiscoveryPending = false; discoverDidit()
                        }
                        profileContextPending && active(observed, lease) -> {
                            profileContextPending = false; loadProfilePaymentContext()
                        }
                        active(observed, lease) -> {
                            finishScannerRead()
                            finishPendingAction()
                        }
                    }
                }
            }
        }, maxOf(0L, expectedDelayMs), TimeUnit.MILLISECONDS)
    }

    // Loads the office context without profiles. Every returned choice must belong to the lease's
    // subject and environment or the whole job fails. It also captures local history, clears the
    // selected choice and resumes polling for a loaded non-terminal operation.
    fun loadContext() = synchronized(this) {
        consent = null; financialFresh = false; nextReceipt = null; dropExternal()
        launch { lease, poll, observed ->
            val fetched = api.call("/context", lease.bearer(), "OfficeContext", poll).first
            val fetchedOptions = objects(fetched, "choices")
            require(fetchedOptions.all {
                it.obj("spender").string("subjectId") == lease.identity.subjectId &&
                    it.obj("provider").string("environment") == lease.identity.environment
            })
            val rows = captureInventory(lease)
            val latest = latest(rows.rows)
            synchronized(this) {
                if (!active(observed, lease)) return@synchronized
                context = fetched; contextObserved = monotonic(); selected = null
                records = latest; inventory = rows; message = "Choose an office funding context."
                intent?.let { if (!terminal(it)) schedule(observed, lease) }
                changed()
            }
        }
    }

    // Selects a funding choice by reference; a reference matching zero or several choices, or one
    // the authority cannot prepare, is ignored.
    fun choose(ref: String) = synchronized(this) {
        if (busy || !visible || account.current() == null) return@synchronized
        val options = objects(context ?: return@synchronized, "choices")
        val choice = options.filter { it.string("contextRef") == ref }
            .singleOrNull() ?: return@synchronized
        if (!canChooseCompany(choice)) return@synchronized
        pendingAction = null; dropExternal()
        diditState.invalidate()
        consent = null; nextReceipt = null; selected = choice; changed()
    }

    // Returns the selected choice only if it is still in the context, has the capability, belongs
    // to this lease and needs no manual review. It must also be unexpired against both device time
    // and server time advanced by the time since the context arrived, and be preparable by the
    // authority; otherwise it throws. Example: serverTime 12:00:00 observed 5 s ago requires
    // expiresAt after 12:00:05.
    private fun freshChoice(capability: String, lease: OfficeLease): OObject {
        val selected = requireNotNull(this.selected)
        val context = requireNotNull(this.context)
        require(recoveryCodes.isEmpty())
        require(selected in objects(context, "choices"))
        require(selected.obj("capabilities").bool(capability))
        require(selected.obj("spender").string("subjectId") == lease.identity.subjectId &&
            selected.obj("provider").string("environment") == lease.identity.environment)
        val elapsed = maxOf(0L, monotonic() - contextObserved)
        require(time(selected, "expiresAt") > time(context, "serverTime").plusMillis(elapsed) && time(selected, "expiresAt") > now())
        objects(selected, "requirements").forEach {
            require(!it.bool("required") || it.string("resolution") != "manual_review")
        }
        require(paymentAuthority.canPrepare(lease, selected, maxOf(now(), time(context, "serverTime").plusMillis(elapsed))))
        return selected
    }

    private fun binding(c: OObject) = officeObject(
        "ref" to c.get("contextRef"), "revision" to c.get("contextRevision"),
    )

  // A choice with a changed binding is only accepted for imported profiles, on the same context
  // reference, with a strictly newer context revision and no older customer or provider revision.
  private fun compatibleContext(captured: OObject, fresh: OObject, lease: OfficeLease): Boolean =
    runCatching {
      // Revisions are 1 to 19 digits with no leading zero, so "0" and "007" fail; values compare
      // numerically, so "10" is newer than "9".
      fun revision(value: String): BigInteger {
        require(Regex("[1-9][0-9]{0,18}").matches(value))
        return BigInteger(value)
      }
      // Spender, customer and provider identity must match even when the binding is unchanged; a
      // mismatch throws and makes the whole check false.
      sameIdentity(captured, fresh)
      if (binding(captured) != binding(fresh)) {
        require(OfficeImportedProfileV2.isProfile(profileState?.view(lease)?.profile))
        require(captured.string("contextRef") == fresh.string("contextRef"))
        require(revision(fresh.string("contextRevision")) > revision(captured.string("contextRevision")))
        require(
          revision(fresh.obj("customer").string("bindingRevision")) >=
            revision(captured.obj("customer").string("bindingRevision"))
        )
        require(
          revision(fresh.obj("provider").string("routeRevision")) >=
            revision(captured.obj("provider").string("routeRevision"))
        )
      }
      true
    }.getOrDefault(false)

  // Resolves a scan once the access re-read finished. It checks the read is fresh: same lease,
  // generation and account, no operation loaded, and taken within 120 s. It then takes the single
  // fresh choice compatible with the scanned one, installs a fresh inventory and choice and calls
  // `resolve`. Any failure only shows a message telling the user to scan again.
  private fun finishScannerRead() {
    val read = scannerRead ?: return
    scannerRead = null
    runCatching {
      check(
        read.ticket.kind == OfficeExternalKind.SCANNER && !busy &&
          external == null && active(read.generation, read.lease) &&
          intent == null && currentId == null
      )
      val elapsed = monotonic() - read.started
      check(elapsed in 0L..120_000L)
      check(profileState?.view(read.lease)?.account?.string("accountId") == read.accountId)
      val fresh = objects(
        requireNotNull(context),
        "choices"
      ).single { compatibleContext(read.choice, it, read.lease) }
      require(paymentAuthority.canPrepare(read.lease, fresh, now()))
      val fresher = captureInventory(read.lease)
      check(active(read.generation, read.lease) && intent == null)
      inventory = fresher
      selected = fresh
      freshChoice("canResolve", read.lease)
      require(qrBlock(read.lease, fresher) == OfficeNextOrderBlock.READY)
      check(active(read.generation, read.lease) && intent == null)
      // The ticket is built for the current generation and the choice just installed, so `accepts`
      // inside `resolve` passes for this call only.
      resolve(read.payload, OfficeUiTicket(generation, fresh))
    }.onFailure {
      message = "Access changed while scanning. Refresh access and scan again."
      changed()
    }
  }

  // Queues a scan: once access is fresh, `finishPendingAction` hands `deliver` a ticket, which
  // must be passed back to `beginScannerWindow`.
  @Synchronized
  fun prepareScan(deliver: (OfficeUiTicket) -> Unit) {
    requestAction(
      ActionKind.SCAN,
      "",
      "",
      null,
      deliver,
    )
  }

  @Synchronized
  fun cancelPreparedScan(ticket: OfficeUiTicket) {
    if (pendingAction?.ready === ticket) {
      pendingAction = null
      changed()
    }
  }

  // Marks a pending action failed when its access read failed; a review reports "read_failed",
  // other actions the generic action failure.
  private fun failPendingAction() {
    pendingAction?.let {
      if (it.kind == ActionKind.REVIEW) {
        reviewProblem = "read_failed"
      } else {
        actionFailed = true
      }
      pendingAction = null
      changed()
    }
  }

  // Access is stale when the profile is not fresh or identity is not ready, when no context or
  // choice is present, or when the context is 30 s old or older (or the clock went backwards). It
  // is also stale when the choice has expired against the later of device time and advanced server
  // time. Example: a context received 31 s ago is stale whatever its expiry.
  private fun actionStale(lease: OfficeLease): Boolean {
    profileState?.view(lease)?.let { if (!it.fresh || !it.identityReady) return true }
    val fresh = context ?: return true
    val selectedChoice = selected ?: return true
    val spent = monotonic() - contextObserved
    if (spent !in 0L until 30_000L) return true
    val served = fresh.time("serverTime").plusMillis(maxOf(0L, spent))
    return selectedChoice.time("expiresAt") <= maxOf(now(), served)
  }

  // Queues one action on the current choice, or for REVIEW on the loaded operation's choice, after
  // checking it fits the current state. A reviewed intent passed by the caller must still equal
  // the loaded one. REVIEW always re-reads access; other kinds re-read only when stale and
  // otherwise run at once. Ineligible reviews report "access_changed", and other kinds are
  // silently ignored.
  private fun requestAction(
    kind: ActionKind,
    amount: String,
    recipient: String,
    reviewed: OfficeIntent?,
    ready: ((OfficeUiTicket) -> Unit)?=null,
  ) {
    if (closed || !visible || busy || external != null || pendingAction != null) return
    val lease = account.current() ?: return
    val base = intent
    val choice = (if (kind == ActionKind.REVIEW) base?.choice else selected) ?: return
    // A reviewed intent must match the current one; amount is capped at 78 characters and
    // recipient at 1024 UTF-8 bytes.
    if ((reviewed != null && (base == null || !OfficeNextOrderInventory.same(reviewed, base))) ||
      amount.length > 78 ||
      recipient.toByteArray(Charsets.UTF_8).size > 1024
    ) return
    val eligible = when (kind) {
      ActionKind.SCAN -> base == null && currentId == null
      ActionKind.QUOTE -> base != null &&
        base.family == "resolve" &&
        base.snapshot?.fields?.get("status") == OString("resolved") &&
        base.snapshot.obj("resolution").fields.isNotEmpty() &&
        !base.snapshot.obj("review").bool("required")
      ActionKind.REVIEW -> base != null &&
        canPrepareReview(base, lease) &&
        store.acceptFor(base) == null
      ActionKind.REFRESH -> base != null &&
        base.family == "quote" &&
        base.snapshot?.fields?.get("kind") == OString("order") &&
        acceptSaved == null &&
        base.orderId !in blockedAcceptOrders &&
        store.acceptFor(base) == null
    }
    if (!eligible) {
      if (kind == ActionKind.REVIEW) {
        reviewProblem = "access_changed"
        changed()
      }
      return
    }
    // With profiles, an action needs a selected payment account, whose id is captured so a later
    // account switch voids it.
    val observed = profileState?.view(lease)
    if (profileState != null && observed?.account == null) {
      if (kind == ActionKind.REVIEW) {
        reviewProblem = "access_changed"
        changed()
      }
      return
    }
    pendingAction = PendingAction(
      kind,
      lease,
      generation,
      observed?.account?.string("accountId"),
      choice,
      base,
      monotonic(),
      amount,
      recipient,
      ready,
    )
    actionFailed = false
    if (kind == ActionKind.REVIEW) reviewProblem = null
    changed()
    if (kind == ActionKind.REVIEW || actionStale(lease)) {
      if (profileApi != null) readPaymentAccounts() else loadContext()
    } else finishPendingAction()
  }

  // Throws unless the action can still run. The session, generation, account and elapsed time (at
  // most 120 s) must match, access must be fresh, and exactly one current choice must be
  // compatible with the captured one. An action with a base intent needs the loaded and stored
  // operation to equal it; one without needs no operation loaded. It installs a fresh inventory
  // and choice and re-checks the capability.
  private fun validatePendingAction(action: PendingAction) {
    require(
      !busy && external == null &&
        active(action.generation, action.lease)
    )
    val elapsed = monotonic() - action.started
    require(elapsed in 0L..120_000L)
    val currentAccount = profileState?.view(action.lease)?.account?.string("accountId")
    require(currentAccount == action.accountId)
    require(!actionStale(action.lease))
    val fresh = objects(
      requireNotNull(context),
      "choices"
    ).single {
      if (action.kind == ActionKind.REVIEW) {
        reviewChoiceCompatible(action.choice, it, action.lease)
      } else {
        compatibleContext(action.choice, it, action.lease)
      }
    }
    require(paymentAuthority.canPrepare(action.lease, fresh, now()))
    action.base?.let { preparationBase ->
      val intent = requireNotNull(intent)
      require(OfficeNextOrderInventory.same(preparationBase, intent))
      require(
        OfficeNextOrderInventory.same(
          requireNotNull(store.read(intent.localId)),
          preparationBase
        )
      )
    } ?: require(intent == null && currentId == null)
    inventory = captureInventory(action.lease)
    selected = fresh
    if (action.kind != ActionKind.REVIEW) {
      freshChoice(
        if (action.kind == ActionKind.SCAN) "canResolve" else "canQuote",
        action.lease
      )
    }
    if (action.kind == ActionKind.SCAN) {
      require(qrBlock(action.lease) == OfficeNextOrderBlock.READY)
    }
  }

  @Synchronized
  fun resolve(raw: String, scanTicket: OfficeUiTicket?=null) {
    if (scanTicket != null && !accepts(scanTicket)) return
    if (intent==null&&qrBlock(account.current())==OfficeNextOrderBlock.READY) {
      val choice=selected
      launch {
        lease, cancel, runGeneration ->
        val fresh=synchronized(this) {
          check(active(runGeneration,lease) && intent==null)
          check(selected==choice)
          val observed=captureInventory(lease)
          inventory=observed
          // A full history is reported with its own message through `OfficeHistoryFull`; other
          // blocks fail as a plain requirement.
          if(qrBlock(lease,observed)==OfficeNextOrderBlock.HISTORY_FULL) throw OfficeHistoryFull()
          require(qrBlock(lease,observed)==OfficeNextOrderBlock.READY)
          freshChoice("canResolve",lease)
        }
        // The request key is used as both request and root key of the new chain, while the local
        // id is a separate random key.
        val requestKey=OfficeIntent.key()
        val organization=fresh.obj("spender").string("organizationRef")
        val command=officeObject(
          "clientRequestId" to OString(requestKey),
          "rawPayload" to OString(raw),
          "context" to binding(fresh),
          "organizationId" to OString(organization),
        )
        val requestBody=OfficeProtocol.encode(command,"ResolveRequest")
        // The stored request leaves out the raw scanned payload.
        val safe=OObject(command.fields-"rawPayload")
        start(
          OfficeIntent(OfficeIntent.key(),lease.identity.subjectId,lease.identity.environment,organization,
            "resolve","resolve",requestKey,requestKey,null,fresh,safe,OfficeIntent.fingerprint(requestBody)),
          command,
          "/resolutions",
          "ResolveRequest",
          "ResolveOperationSnapshot",
          lease,
          cancel,
          runGeneration)
      }
    }
  }

    // Advances the pending action after access was read. Scans hand out a ready ticket and stay
    // pending until the window opens. Reviews first launch a read of the saved operation and on
    // the next call finish the review. Quotes and refreshes are cleared and start their request.
    // Any validation failure drops the action with "access_changed" for reviews or the generic
    // failure otherwise.
    private fun finishPendingAction() {
        val pending = pendingAction ?: return
        if (pending.ready != null) return
        if (pending.kind == ActionKind.REVIEW && pending.reviewReadStarted) {
            finishReviewRead(pending)
            return
        }
        try {
            validatePendingAction(pending)
            if (pending.kind == ActionKind.REVIEW) {
                pending.reviewReadStarted = true
                launch { lease, cancel, gen ->
                    synchronized(this) { check(pendingAction === pending && active(gen, lease)) }
                    val saved = requireNotNull(pending.base)
                    readSaved(saved.localId, lease, cancel, gen)
                }
                return
            }
            if (pending.kind == ActionKind.SCAN) {
                val ticket = OfficeUiTicket(generation, selected).also { pending.ready = it }
                requireNotNull(pending.scanReady)(ticket)
                return
            }
            pendingAction = null
            if (pending.kind == ActionKind.QUOTE) quoteFresh(pending.amount, pending.recipient) else refreshFresh(pending.amount, pending.recipient)
        } catch (_: Exception) {
            pendingAction = null
            if (pending.kind == ActionKind.REVIEW) reviewProblem = "access_changed" else actionFailed = true
            changed()
        }
    }

    @Synchronized fun prepareReview(expected: OfficeIntent) {
        requestAction(ActionKind.REVIEW, "", "", expected)
    }

    // Review is possible only for an unaccepted quote order of this lease with no saved accept, no
    // reservation, no payout and accept support in the store; any thrown check means false.
    private fun canPrepareReview(base: OfficeIntent, lease: OfficeLease?): Boolean = try {
        require(lease != null && store.supportsAccept && base.subject == lease.identity.subjectId &&
            base.environment == lease.identity.environment)
        require(base.family == "quote" && base.snapshot?.string("kind") == "order" && acceptSaved == null &&
            base.orderId !in blockedAcceptOrders)
        val order = requireNotNull(base.snapshot).obj("order")
        require(order["acceptedAt"] == ONull && order.obj("treasury")["reservation"] == ONull && order["payout"] == ONull)
        true
    } catch (_: Throwable) { false }

    // A changed choice is acceptable only for imported profiles and only if the accept rules allow
    // the change; the rules signal rejection by throwing.
    private fun reviewChoiceCompatible(original: OObject, current: OObject, lease: OfficeLease): Boolean = try {
        if (original != current) {
            val profile = profileState?.view(lease)?.profile
            require(OfficeImportedProfileV2.isProfile(profile))
        }
        OfficeAcceptRules.reviewChoice(original, current)
        true
    } catch (_: Throwable) { false }

    // Decides the review after the saved operation was re-read. The same chain must be loaded.
    // Changed frozen terms or terms hash report "terms_changed". The read must be proven fresh by
    // `nextReceipt`. An inactive or expired quote reports "quote_expired", and a server refusal
    // reports "server_blocked". Otherwise an accept consent is opened, and any other failure
    // reports "access_changed".
    private fun finishReviewRead(pending: PendingAction) {
        if (pendingAction !== pending) return
        pendingAction = null
        cancelPoll()
        try {
            require(active(pending.generation, pending.lease) && monotonic() - pending.started in 0..120_000)
            val saved = requireNotNull(pending.base)
            val loaded = requireNotNull(intent)
            require(
                loaded.localId == saved.localId &&
                    loaded.rootKey == saved.rootKey &&
                    loaded.choice == saved.choice,
            )
            val base = requireNotNull(saved.snapshot).obj("order")
            val current = requireNotNull(loaded.snapshot).obj("order")
            if (
                OfficeProtocol.frozenTerms(base) != OfficeProtocol.frozenTerms(current) ||
                base.obj("quote")["termsHash"] != current.obj("quote")["termsHash"]
            ) {
                reviewProblem = "terms_changed"
                changed()
                return
            }
            val observation = nextReceipt
            require(
                observation != null &&
                    observation.matches(loaded, pending.lease, generation, monotonic()),
            )
            if (
                current.obj("quote").string("status") != "active" ||
                current.obj("quote").time("expiresAt") <= now()
            ) {
                reviewProblem = "quote_expired"
                changed()
                return
            }
            if (
                !current.obj("eligibility").bool("canAccept") ||
                "accept_quote" !in current.strings("availableActions") ||
                current.obj("review").bool("required")
            ) {
                reviewProblem = "server_blocked"
                changed()
                return
            }
            requireNotNull(reviewAccept())
            reviewProblem = null
        } catch (_: Exception) {
            reviewProblem = "access_changed"
            consent = null
        }
        changed()
    }

    // Draft inputs for the loaded operation, only if it belongs to the signed-in identity; the key
    // includes the session epoch, so edits from an earlier session are replaced by the operation's
    // own values.
    @Synchronized fun inputDraft(): OfficeInputDraft? {
        val current = account.current() ?: return null
        val value = intent?.takeIf { it.subject == current.identity.subjectId && it.environment == current.identity.environment } ?: return null
        val base = officeInputDraft(value)
        val key = "${current.identity.sessionEpoch}:${base.key}"
        return editedDraft?.takeIf { it.key == key } ?: OfficeInputDraft(key, base.amount, base.recipient)
    }

    @Synchronized fun updateInputDraft(amount: String, recipient: String) {
        val current = inputDraft() ?: return
        editedDraft = OfficeInputDraft(current.key, amount, recipient)
    }

    // Builds the amount and payment details for a quote. Fields must be allowed by both the
    // resolution and the choice. An amount is whole VND units of 1 to 78 digits without leading
    // zero and only when editable, for example "50000" with 0 decimals. Each required field must
    // be present. Any requirement other than amount or recipient name is treated as manual review
    // and throws.
    private fun inputs(resolution: OObject, choice: OObject, amountText: String, recipient: String): Pair<OValue, OObject> {
        val allowed = resolution.strings("allowedPaymentFields").intersect(choice.obj("capabilities").strings("paymentFields").toSet())
        val amount: OValue = if (amountText.isEmpty()) ONull else {
            require(resolution.bool("amountEditable") && Regex("[1-9][0-9]{0,77}").matches(amountText))
            officeObject("assetId" to OString("VND"), "units" to OString(amountText), "decimals" to ONumber("0"))
        }
        val details = if (recipient.isEmpty()) officeObject() else {
            require("recipientName" in allowed)
            OfficeUnicode.recipient(recipient)
            officeObject("recipientName" to OString(recipient))
        }
        for (requirement in resolution.objects("requirements").filter { it.bool("required") }) {
            when (requirement.string("field")) {
                "amount" -> require(amount != ONull)
                "recipient_name" -> require(details.fields.containsKey("recipientName"))
                else -> throw IllegalStateException("Manual review required")
            }
        }
        return amount to details
    }

    @Synchronized fun quote(amountText: String, recipient: String, expected: OfficeIntent? = null) {
        requestAction(ActionKind.QUOTE, amountText, recipient, expected)
    }

    // Quotes a resolved QR: the loaded resolve operation must still be resolved without review and
    // carry the same identity as the fresh choice; the new quote chain records the resolution's
    // local id as its parent.
    private fun quoteFresh(amountText: String, recipient: String) {
        launch { lease, cancel, gen ->
            val (saved, choice) = synchronized(this@OfficeRuntime) {
                check(active(gen, lease))
                requireNotNull(intent) to freshChoice("canQuote", lease)
            }
            require(saved.family == "resolve")
            val operation = requireNotNull(saved.snapshot)
            require(operation.string("status") == "resolved" && !operation.obj("review").bool("required"))
            sameIdentity(saved.choice, choice)
            val resolution = operation.obj("resolution")
            val (amount, details) = inputs(resolution, choice, amountText, recipient)
            val request = OfficeIntent.key()
            val body = officeObject(
                "clientRequestId" to OString(request),
                "resolutionOperationId" to operation["id"],
                "resolutionId" to resolution["id"],
                "resolutionRevision" to resolution["revision"],
                "customerBindingRef" to choice.obj("customer")["bindingRef"],
                "customerBindingRevision" to choice.obj("customer")["bindingRevision"],
                "amount" to amount,
                "context" to binding(choice),
                "paymentDetails" to details,
                "organizationId" to OString(saved.organization),
            )
            start(OfficeIntent(OfficeIntent.key(), saved.subject, saved.environment, saved.organization, "quote", "quote", request, request, saved.localId, choice, body, OfficeIntent.fingerprint(OfficeProtocol.encode(body, "QuoteRequest"))), body, "/quotes", "QuoteRequest", "OrderRecoveryResult", lease, cancel, gen)
        }
    }

    @Synchronized fun refresh(amountText: String, recipient: String, expected: OfficeIntent? = null) {
        requestAction(ActionKind.REFRESH, amountText, recipient, expected)
    }

    // Refreshes an unaccepted order's quote. The order must be unreserved, not under review, offer
    // a refresh or requirement action and have no quote update in progress or unresolved. The
    // refresh joins the order's existing chain through its root key and sends the order revision
    // it expects.
    private fun refreshFresh(amountText: String, recipient: String) {
        launch { lease, cancel, gen ->
            val (saved, choice) = synchronized(this@OfficeRuntime) {
                check(active(gen, lease))
                requireNotNull(intent) to freshChoice("canQuote", lease)
            }
            sameIdentity(saved.choice, choice)
            require(store.acceptFor(saved) == null && saved.orderId !in blockedAcceptOrders)
            val operation = requireNotNull(saved.snapshot)
            require(operation.string("kind") == "order")
            val order = operation.obj("order")
            require(
                order["acceptedAt"] == ONull &&
                    order.obj("treasury")["reservation"] == ONull &&
                    !order.obj("review").bool("required") &&
                    ("refresh_quote" in order.strings("availableActions") || "resolve_requirements" in order.strings("availableActions")) &&
                    order.nullableObject("quoteUpdate")?.string("state") !in setOf("in_progress", "unresolved"),
            )
            val (amount, details) = inputs(order.obj("resolution"), choice, amountText, recipient)
            val request = OfficeIntent.key()
            val body = officeObject(
                "quoteRequestId" to OString(request),
                "expectedOrderRevision" to order["revision"],
                "amount" to amount,
                "context" to binding(choice),
                "paymentDetails" to details,
                "organizationId" to OString(saved.organization),
            )
            start(OfficeIntent(OfficeIntent.key(), saved.subject, saved.environment, saved.organization, "quote", "refresh", saved.rootKey, request, saved.parentResolution, choice, body, OfficeIntent.fingerprint(OfficeProtocol.encode(body, "RefreshRequest")), order.string("id"), baseline = operation), body, "/${OfficeApi.escape(order.string("id"))}/quotes", "RefreshRequest", "OrderRecoveryResult", lease, cancel, gen, base = saved)
        }
    }

    // Throws unless spender, customer binding and compliance subject, and provider identity and
    // route all match between two choices.
    private fun sameIdentity(left: OObject, right: OObject) {
        require(left.obj("spender")["subjectId"] == right.obj("spender")["subjectId"] && left.obj("spender")["organizationRef"] == right.obj("spender")["organizationRef"])
        for (name in listOf("bindingRef", "complianceSubjectRef")) require(left.obj("customer")[name] == right.obj("customer")[name])
        for (name in listOf("id", "environment", "routeBindingRef")) require(left.obj("provider")[name] == right.obj("provider")[name])
    }

    // Saves the operation locally before sending, marks it attempted, then sends it and records
    // the answer. The attempted mark is stored before the call, so a crash after sending still
    // leaves a row that recovery can read. For a refresh, the base snapshot and response go
    // through `resultSuccessor` first, and a throw there fails the job without recording.
    private fun start(saved: OfficeIntent, body: OObject, path: String, requestKind: String, responseKind: String, lease: OfficeLease, cancel: OfficeCancellation, gen: Long, base: OfficeIntent? = null) {
        synchronized(this) {
            check(active(gen, lease))
            store.insert(saved, base)
            automaticReads = 0; operationReadFailed = false; consent = null
            financialFresh = false; acceptSaved = null; nextReceipt = null; qrEntry = null
            inventory = captureInventory(lease)
            currentId = saved.localId; intent = saved; records = latest(requireNotNull(inventory).rows)
            message = "Operation saved. Waiting for the provider result…"; changed()
        }
        val pending = saved.updated(attempted = true)
        synchronized(this) { check(active(gen, lease)); check(store.replace(saved, pending)); intent = pending; changed() }
        cancel.check()
        val response = api.call(path, lease.bearer(), responseKind, cancel, body, requestKind)
        synchronized(this) {
            if (active(gen, lease)) {
                base?.snapshot?.let { OfficeProtocol.resultSuccessor(it, response.first) }
                record(pending, response.first, response.second, gen, lease)
            }
        }
    }

    private fun readDeadline(): Long {
        // An unresolved QR resolution waits for the server-provided deadline.
        return if (intent?.family == "resolve" &&
            intent?.snapshot?.string("status") == "unresolved"
        ) {
            serverReadAfter
        } else {
            readAfter
        }
    }

    @Synchronized fun recover(localId: String) = recoverSaved(localId, false)

    // Reads a saved operation from the server unless the read deadline has not passed, a job is
    // running or a window is open; a manual read resets the automatic read count.
    private fun recoverSaved(localId: String, automatic: Boolean) {
        if (monotonic() < readDeadline() || busy || !visible || closed || external != null) return
        if (!automatic) automaticReads = 0
        operationReadFailed = false; pendingAction = null; consent = null; financialFresh = false; nextReceipt = null
        qrEntry = null
        launch { lease, cancel, gen -> readSaved(localId, lease, cancel, gen) }
    }

    // Reads the current state of the chain that `localId` belongs to. The row must belong to the
    // lease; the chain head is the first row of the store listing with the same family,
    // organization and root key. The recovery path uses the request key for resolutions and the
    // root key otherwise. The callback stamps when the provider answered, which becomes the
    // receipt time.
    private fun readSaved(localId: String, lease: OfficeLease, cancel: OfficeCancellation, gen: Long) {
        val row = requireNotNull(store.read(localId))
        require(row.subject == lease.identity.subjectId && row.environment == lease.identity.environment)
        val chain = latest(store.list(row.subject, row.environment))
            .first { it.family == row.family && it.organization == row.organization && it.rootKey == row.rootKey }
        synchronized(this) {
            if (!active(gen, lease)) return
            currentId = chain.localId; intent = chain; acceptSaved = store.acceptFor(chain)
            message = "Reading the original saved operation…"; changed()
        }
        val recoveryRoot = if (chain.family == "resolve") chain.requestKey else chain.rootKey
        val pathRoot = if (chain.family == "resolve") OfficeApi.recovery(chain.organization, recoveryRoot) else OfficeApi.recovery(chain.organization, chain.rootKey)
        val recoveryPath = if (chain.family == "resolve") "/resolutions/recovery$pathRoot" else "/recovery$pathRoot"
        val responseKind = if (chain.family == "resolve") "ResolveOperationSnapshot" else "OrderRecoveryResult"
        // The callback records when the provider response was received.
        var protectedReadCompletedAt: Long? = null
        val response = api.call(
            recoveryPath,
            lease.bearer(),
            responseKind,
            cancel
        ) { protectedReadCompletedAt = monotonic() }
        synchronized(this) { if (active(gen, lease)) record(chain, response.first, response.second, gen, lease, requireNotNull(protectedReadCompletedAt)) }
    }

    // Validates and stores a server snapshot for a saved operation. It checks it against any saved
    // accept and the stored rules, replaces the row, and requires the refreshed history to show
    // that row as current. Financial data counts as fresh from now. Only reads of saved operations
    // pass `recoveredAt` and produce a next-order receipt. Polling continues until the operation
    // is terminal.
    private fun record(saved: OfficeIntent, snapshot: OObject, retry: Long?, gen: Long, lease: OfficeLease, recoveredAt: Long? = null) {
        val accept = store.acceptFor(saved); accept?.checkSnapshot(snapshot)
        OfficeStoredValidation.snapshot(saved, snapshot)
        val orderId = if (saved.family == "resolve") null else OfficeProtocol.payload(snapshot).string("id")
        val updated = saved.updated(snapshot, orderId)
        check(store.replace(saved, updated))
        val refreshedInventory = captureInventory(lease)
        check(refreshedInventory.sameCurrent(updated) && active(gen, lease))
        consent = null; acceptSaved = accept
        financialFresh = true; financialObserved = monotonic()
        inventory = refreshedInventory
        nextReceipt = recoveredAt?.let { OfficeNextOrderReceipt(updated, lease, gen, it, refreshedInventory) }
        intent = updated; currentId = updated.localId; records = latest(refreshedInventory.rows)
        message = if (saved.family == "resolve") {
            "QR resolution: ${snapshot.string("status").replace('_', ' ')}"
        } else if (snapshot.string("kind") != "preparation") {
            if (accept == null) {
                "Review the quote. Payment execution is not enabled."
            } else {
                "Reading server-reported payment facts. No payment retry is available."
            }
        } else {
            "Quote preparation: ${snapshot.obj("preparation").string("status").replace('_', ' ')}"
        }
        val payload = if (saved.family == "resolve") {
            snapshot
        } else {
            OfficeProtocol.payload(snapshot)
        }
        // The retry hint and the payload's poll hint both act as minimum waits.
        delayRead(maxOf(retry ?: 0L, number(payload, "nextPollAfterMs")))
        if (!terminal(updated)) schedule(gen, lease) else backoff = 3000L
        changed()
    }

    // Example: serverMs 0 with backoff 12 000 gives serverReadAfter now + 3 000, readAfter now +
    // 12 000 and backoff 24 000. Both deadlines saturate at Long.MAX_VALUE instead of overflowing.
    private fun delayRead(serverMs: Long) {
        // Both deadlines keep a 3-second floor; the backoff doubles up to 5 minutes.
        val proposedResolve = maxOf(3_000L, serverMs)
        serverReadAfter = if (Long.MAX_VALUE - monotonic() < proposedResolve) {
            Long.MAX_VALUE
        } else {
            monotonic() + proposedResolve
        }
        val appliedBackoff = maxOf(backoff, serverMs)
        val proposedRecovery = maxOf(3_000L, appliedBackoff)
        readAfter = if (Long.MAX_VALUE - monotonic() < proposedRecovery) {
            Long.MAX_VALUE
        } else {
            monotonic() + proposedRecovery
        }
        backoff = minOf(300_000L, backoff * 2)
    }

    private fun cancelPoll() { pollOwner = null; poll?.cancel(false); poll = null }

    // A poll owner exists only for a loaded, non-terminal operation of this lease and generation.
    private fun recoveryPoll(lease: OfficeLease, gen: Long): RecoveryPoll? {
        val current = intent ?: return null
        val recovery = RecoveryPoll(lease, gen, current)
        return if (recoveryCurrent(recovery)) recovery else null
    }

    private fun recoveryCurrent(owner: RecoveryPoll): Boolean {
        return active(owner.generation, owner.lease) &&
            currentId == owner.intent.localId && intent === owner.intent &&
            owner.intent.subject == owner.lease.identity.subjectId &&
            owner.intent.environment == owner.lease.identity.environment &&
            !terminal(owner.intent)
    }

    // Restarts automatic polling after a didit step or browser ticket ended, if nothing else is
    // running and the captured operation is still the loaded one.
    private fun restoreRecovery(owner: RecoveryPoll?) {
        if (owner != null && !busy && cancellation == null && external == null && diditBrowserPending == null &&
            poll == null && recoveryCurrent(owner)
        ) {
            schedule(owner.generation, owner.lease)
        }
    }

    // Schedules one automatic read at least 3 s away, or when `readAfter` is reached if later.
    // Nothing is scheduled during a window or pending browser, after a failed read, or when
    // `officeAutomaticRecovery` refuses for this count. The task re-checks ownership and
    // freshness, counts the read and runs it as automatic.
    private fun schedule(gen: Long, lease: OfficeLease) {
        cancelPoll()
        val recovery = recoveryPoll(lease, gen) ?: return
        if (external != null || diditBrowserPending != null || operationReadFailed ||
            !officeAutomaticRecovery(recovery.intent, automaticReads)
        ) return
        val owner = Any(); pollOwner = owner
        poll = worker.schedule(Runnable {
            synchronized(this) {
                if (pollOwner === owner) {
                    pollOwner = null; poll = null
                    if (!busy && external == null && diditBrowserPending == null && recoveryCurrent(recovery)) {
                        automaticReads++; recoverSaved(recovery.intent.localId, true)
                    }
                }
            }
        }, maxOf(3_000L, readAfter - monotonic()), TimeUnit.MILLISECONDS)
    }

    // Terminal means no further polling is needed. A resolution is terminal once resolved,
    // rejected or expired, and a preparation once its quote is rejected. An unaccepted order is
    // terminal without review and without an active quote update. An accepted order also needs a
    // charged or released reservation, a finished payout and every refund finished.
    private fun terminal(item: OfficeIntent): Boolean {
        val value = item.snapshot ?: return false
        if (item.family == "resolve") return value.string("status") in setOf("resolved", "rejected", "expired")
        if (value.string("kind") == "preparation") return value.obj("preparation").string("status") == "quote_rejected"
        val order = value.obj("order")
        val accepted = acceptSaved?.orderId == order.string("id") || order["acceptedAt"] !is ONull
        if (!accepted) {
            return !order.obj("review").bool("required") &&
                order.nullableObject("quoteUpdate")?.string("state") !in setOf("in_progress", "unresolved")
        }
        val reservation = order.obj("treasury").nullableObject("reservation")
        return !order.obj("review").bool("required") && reservation?.string("status") in setOf("charged", "released") &&
            order.nullableObject("payout")?.string("status") in setOf("succeeded", "failed", "canceled") &&
            objects(order, "refunds").all { it.string("status") in setOf("succeeded", "failed") }
    }

    // Clears the loaded terminal operation so a new QR can be scanned; an unresolved resolution is
    // deferred instead. Orders with a saved or blocked accept, under review or with a reservation
    // stay. Fresh history must allow a new QR. The reset keeps that history and grants a QR entry
    // for the new generation, then re-reads access.
    @Synchronized fun newQr() {
        if (busy || !visible || account.current() == null) return
        val value = intent ?: return
        if (value.family == "resolve" && value.snapshot?.string("status") == "unresolved") {
            continueResolution(value); return
        }
        if (!terminal(value) || value.orderId in blockedAcceptOrders || acceptSaved != null) return
        val snapshot = value.snapshot ?: return
        val order = if (value.family == "resolve") snapshot else OfficeProtocol.payload(snapshot)
        if (order.obj("review").bool("required")) return
        if (value.family == "quote" && snapshot.string("kind") == "order" &&
            order.obj("treasury").get("reservation") != ONull) return
        val lease = account.current() ?: return
        val fresh = runCatching { captureInventory(lease) }.getOrElse {
            inventory = null; nextReceipt = null
            message = "Saved history is unavailable. Read the original operation."; changed(); return
        }
        inventory = fresh
        if (fresh.newQrBlock(blockedAcceptOrders) != OfficeNextOrderBlock.READY) {
            message = if (fresh.newQrBlock(blockedAcceptOrders) == OfficeNextOrderBlock.HISTORY_FULL)
                "Saved history is full. Existing operations remain available."
            else
                "Recover the unresolved saved operation before starting another."
            changed(); return
        }
        // Reset the runtime, then keep the fresh inventory for the new QR entry.
        invalidate()
        inventory = fresh
        qrEntry = OfficeQrEntry(lease, generation); currentId = null; intent = null
        readAfter = 0L; backoff = 3000L; changed()
        refreshNewQrAccess()
    }

    // Waits until the server's poll hint, re-reads the unresolved resolution and defers it if it
    // is still unresolved and the next-order rules allow it.
    private fun continueResolution(expected: OfficeIntent) {
        operationReadFailed = false; val ready = serverReadAfter
        launch(maxOf(0L, ready - monotonic())) { lease, cancel, gen ->
            synchronized(this) { check(active(gen, lease) && intent?.let { OfficeNextOrderInventory.same(it, expected) } == true) }
            readSaved(expected.localId, lease, cancel, gen)
            synchronized(this) {
                check(active(gen, lease))
                val current = requireNotNull(intent)
                require(current.localId == expected.localId && current.family == "resolve" &&
                    current.snapshot?.string("status") == "unresolved")
                require(nextBlock(lease) == OfficeNextOrderBlock.READY)
                deferResolution(current)
                check(intent == null)
            }
        }
    }

    // Sets an unresolved resolution aside so a new QR can start. This needs a fresh receipt for
    // it, no read failure, no saved accept, and fresh history in which it is current, deferrable
    // and not blocking a new QR. It then resets the runtime and grants a QR entry for the new
    // generation. Any failed condition leaves everything unchanged.
    private fun deferResolution(old: OfficeIntent) {
        val lease = account.current() ?: return
        val receipt = nextReceipt
        if (receipt == null || !receipt.matches(old, lease, generation, monotonic()) ||
            operationReadFailed || acceptSaved != null
        ) return
        val fresh = try {
            captureInventory(lease)
        } catch (_: Throwable) {
            return
        }
        if (!fresh.sameCurrent(old) || !fresh.deferrableResolution(old, blockedAcceptOrders) ||
            fresh.newQrBlock(blockedAcceptOrders) != OfficeNextOrderBlock.READY ||
            account.current() !== lease ||
            nextReceipt !== receipt ||
            !receipt.matches(intent, lease, generation, monotonic())
        ) return
        if (deferredLease !== lease) deferredResolutions.clear()
        deferredLease = lease
        deferredResolutions += old
        invalidate()
        inventory = fresh
        qrEntry = OfficeQrEntry(lease, generation)
        currentId = null
        intent = null
        editedDraft = null
        readAfter = 0L
        backoff = 3_000L
        changed()
        refreshNewQrAccess()
    }

    private fun refreshNewQrAccess() {
        if (profileApi != null) readPaymentAccounts() else loadContext()
    }

    private fun captureInventory(lease: OfficeLease): OfficeNextOrderInventory =
        OfficeNextOrderInventory.capture(
            store,
            lease.identity.subjectId,
            lease.identity.environment,
        )

    // Decides whether a new QR may be scanned. It needs a lease and history, and for imported
    // profiles a resolvable choice. With history holding financial rows it also needs a QR entry
    // for this lease and generation plus a resolvable choice; otherwise the history's own answer
    // is used.
    private fun qrBlock(
        lease: OfficeLease?,
        current: OfficeNextOrderInventory? = inventory,
    ): OfficeNextOrderBlock {
        if (lease == null) return OfficeNextOrderBlock.READ_REQUIRED
        val fresh = current ?: return OfficeNextOrderBlock.READ_REQUIRED
        val display = profileState?.view(lease)?.profile
        if (OfficeImportedProfileV2.isProfile(display) && runCatching {
                freshChoice("canResolve", lease)
            }.isFailure
        ) return OfficeNextOrderBlock.READ_REQUIRED
        val base = fresh.newQrBlock(blockedAcceptOrders)
        if (base != OfficeNextOrderBlock.READY) return base
        if (fresh.hasFinancial(blockedAcceptOrders)) {
            if (qrEntry?.lease !== lease ||
                qrEntry?.generation != generation
            ) return OfficeNextOrderBlock.READ_REQUIRED
            if (runCatching { freshChoice("canResolve", lease) }.isFailure)
                return OfficeNextOrderBlock.READ_REQUIRED
        }
        return OfficeNextOrderBlock.READY
    }

    // Decides whether the loaded operation lets a next order start. An unresolved resolution needs
    // a fresh receipt and no read failure, then defers to the history. Otherwise, without a saved
    // or blocked accept, only accepted or reserved quote orders qualify and others return null. A
    // matching receipt and an authority that still allows the choice are required too.
    private fun nextBlock(lease: OfficeLease?): OfficeNextOrderBlock? {
        val base = intent ?: return null
        if (base.family == "resolve" &&
            base.snapshot?.string("status") == "unresolved"
        ) {
            val receipt = nextReceipt
                ?: return OfficeNextOrderBlock.READ_REQUIRED
            if (operationReadFailed || !receipt.matches(
                    base,
                    lease,
                    generation,
                    monotonic(),
                )
            ) return OfficeNextOrderBlock.READ_REQUIRED
            if (!receipt.inventory.deferrableResolution(base, blockedAcceptOrders))
                return OfficeNextOrderBlock.UNSETTLED
            return receipt.inventory.newQrBlock(blockedAcceptOrders)
        }
        if (acceptSaved == null && base.orderId !in blockedAcceptOrders) {
            // Without a saved accept, only a quote order that was accepted or reserved can move on.
            val order = base.snapshot
                ?.takeIf { base.family == "quote" && it.string("kind") == "order" }
                ?.obj("order")
            if (order == null || order.get("acceptedAt") === ONull &&
                order.obj("treasury").get("reservation") === ONull
            ) return null
        }
        val receipt = nextReceipt
            ?: return OfficeNextOrderBlock.READ_REQUIRED
        if (!receipt.matches(base, lease, generation, monotonic()))
            return OfficeNextOrderBlock.READ_REQUIRED
        if (lease == null || !paymentAuthority.canPrepare(
                lease,
                base.choice,
                now(),
            )
        ) {
            return OfficeNextOrderBlock.READ_REQUIRED
        }
        return receipt.block(blockedAcceptOrders)
    }

    // Moves from a finished order to a fresh context for the next payment. Under the lock it
    // re-checks the receipt, recaptures history and requires the order to be current and settled
    // with no block, counting deferred resolutions. Then it resets and grants a QR entry, and
    // re-reads access with didit discovery queued.
    @Synchronized
    fun nextQr() {
        if (busy || !visible || external != null ||
            nextBlock(account.current()) != OfficeNextOrderBlock.READY
        ) return
        val receipt = requireNotNull(nextReceipt)
        launch { lease, _, gen ->
            synchronized(this) {
                check(
                    active(gen, lease) &&
                        nextReceipt === receipt &&
                        receipt.matches(intent, lease, gen, monotonic())
                )
                val fresh = captureInventory(lease)
                require(
                    fresh.sameCurrent(receipt.base) &&
                        fresh.settled(receipt.base) &&
                        fresh.block(
                            blockedAcceptOrders,
                            deferredRows(lease),
                        ) == OfficeNextOrderBlock.READY
                )
                // This runs after captureInventory. It rechecks against account.current() and the
                // live generation, not the launch generation, so a lease swap or a generation bump
                // during the read aborts the step.
                check(
                    active(gen, lease) &&
                        nextReceipt === receipt &&
                        receipt.matches(intent, account.current(), generation, monotonic())
                )
                require(
                    paymentAuthority.canPrepare(
                        lease,
                        receipt.base.choice,
                        now(),
                    )
                )
                    invalidate()
                    currentId = null
                    intent = null
                    acceptSaved = null
                    selected = null
                    context = null
                    inventory = fresh
                    qrEntry = OfficeQrEntry(lease, generation)
                    readAfter = 0L
                    backoff = 3_000L
                    message = "Choose a fresh context for the next payment. " +
                        "Previous operations remain saved."
                    changed()
                    if (profileApi != null) {
                        diditDiscoveryPending = diditPolicy.enabled
                        readPaymentAccounts()
                    } else {
                        loadContext()
                    }
            }
        }
    }

    // Time used for accept decisions: the latest of device time, order server time and context
    // server time, each advanced by the time since it arrived. The order must have been read
    // within 30 s. Example: order serverTime 12:00:00 read 4 s ago counts as 12:00:04.
    private fun financialTime(order: OObject): Instant {
        val offset = monotonic() - financialObserved
        require(financialFresh && offset in 0..30_000)
        val contextOffset = monotonic() - contextObserved
        require(contextOffset >= 0L)
        val device = now()
        val orderServer = time(order, "serverTime")
            .plusMillis(offset)
        val contextServer = time(requireNotNull(context), "serverTime")
            .plusMillis(contextOffset)
        return maxOf(device, orderServer, contextServer)
    }

    // Returns the loaded order and its decision time if it may be accepted now. The loaded
    // operation must still equal `base` exactly and belong to this lease, and the store must
    // support accepts. The order must be eligible under the accept rules and use office treasury
    // funding with one fixed provider in the sandbox environment. The authority must permit it.
    private fun financialOrder(base: OfficeIntent, lease: OfficeLease): Pair<OObject, Instant> {
        require(
            !closed && visible && external == null &&
                account.current() === lease && recoveryCodes.isEmpty()
        )
        val current = intent
        require(
            current != null && current.localId == base.localId &&
                current.version == base.version && current.snapshot == base.snapshot
        )
        require(
            base.subject == lease.identity.subjectId &&
                base.environment == lease.identity.environment && store.supportsAccept
        )
        val snapshot = requireNotNull(base.snapshot)
        require(snapshot.string("kind") == "order")
        val order = snapshot.obj("order")
        val authority = acceptAuthority(base, lease)
        val instant = financialTime(order)
        OfficeAcceptRules.eligible(order, base.choice, instant, authority)
        require(
            order.string("fundingMode") == "office_treasury" &&
                order.obj("provider").string("id") == "sqril" &&
                order.obj("provider").string("environment") == "sandbox" &&
                lease.identity.environment == "sandbox"
        )
        require(paymentAuthority.permits(lease, order, instant))
        return order to instant
    }

    // The choice authorizing an accept is the current one; if it differs from the operation's
    // choice it must be an imported profile with a fresh receipt and a change the review rules
    // accept.
    private fun acceptAuthority(base: OfficeIntent, lease: OfficeLease): OObject {
        val present = freshChoice("canAccept", lease)
        if (present == base.choice) return present
        require(
            OfficeImportedProfileV2.isProfile(
                profileState?.view(lease)?.profile,
            ),
        )
        val receipt = nextReceipt
        require(
            receipt != null &&
                receipt.matches(base, lease, generation, monotonic()),
        )
        OfficeAcceptRules.reviewChoice(base.choice, present)
        return present
    }

    // A consent ticket stays valid for 30 seconds while the order it was opened for still qualifies.
    private fun validConsent(ticket: OfficeConsentTicket): Boolean =
        runCatching {
            require(
                consent === ticket && generation == ticket.generation &&
                    monotonic() - ticket.opened in 0..30_000,
            )
            // The order is recomputed on each check, so any change to the order or the selected
            // choice voids the consent.
            val (order, instant) = financialOrder(ticket.base, ticket.lease)
            require(order == ticket.order && selected == ticket.choice)
            require(paymentAuthority.permits(ticket.lease, order, instant))
        }.isSuccess

    // Builds the accept-related part of the view. It drops an invalid consent as a side effect.
    // Review is offered only when idle and the order passes `financialOrder` with no consent open.
    // An accept counts as pending while a saved or blocked accept exists and the order has no
    // acceptedAt.
    private fun financialView(): OfficeFinancialView {
        val base = intent
        val current = account.current()
        val quote = base
            ?.takeIf { it.family == "quote" }
            ?.snapshot
            ?.takeIf { it.string("kind") == "order" }
        val order = quote?.obj("order")
        val enabledForAccept = order != null && current != null &&
            paymentAuthority.permits(current, order, now()) &&
            store.supportsAccept
        consent?.takeIf { !validConsent(it) }?.let { consent = null }
        val canReview = !busy && external == null && base != null &&
            current != null &&
            acceptSaved == null &&
            base.orderId !in blockedAcceptOrders &&
            runCatching {
                financialOrder(
                    base,
                    current,
                )
            }.isSuccess &&
            consent == null
        val currentConsent = consent
        val saved = acceptSaved
        val acceptPending = (saved != null || base?.orderId in blockedAcceptOrders) &&
            order?.get("acceptedAt") === ONull
        val canPrepare = base != null && canPrepareReview(base, current)
        return OfficeFinancialView(
            enabledForAccept,
            canReview,
            currentConsent,
            saved,
            acceptPending,
            canPrepare,
            reviewProblem,
        )
    }

    // Opens a 30 s accept consent for the loaded order, capturing generation, lease, operation,
    // order and choice, which `validConsent` compares later.
    @Synchronized
    fun reviewAccept(): OfficeConsentTicket? {
        val view = financialView()
        if (!view.canReview) return null
        val base = requireNotNull(intent)
        val current = requireNotNull(account.current())
        val (order, _) = financialOrder(
            base,
            current,
        )
        val ticket = OfficeConsentTicket(
            generation,
            current,
            base,
            order,
            requireNotNull(selected),
            monotonic(),
        )
        consent = ticket
        changed()
        return ticket
    }

    @Synchronized
    fun dismissAccept(ticket: OfficeConsentTicket) {
        if (consent === ticket) {
            consent = null
            changed()
        }
    }

    // Accepts the order behind a valid consent. The order id is blocked before launching, so even
    // a failed attempt never allows a second accept of it. The job stores an accept intent, claims
    // it and sends it. A pre-send callback re-checks that the stored operation and claimed accept
    // are unchanged. The answer is recorded as a new snapshot.
    @Synchronized
    fun confirmAccept(ticket: OfficeConsentTicket) {
        if (busy || !validConsent(ticket) || acceptSaved != null || ticket.order.string("id") in blockedAcceptOrders) return
        consent = null
        blockedAcceptOrders += ticket.order.string("id")
        launch { lease, cancel, gen ->
            val base = ticket.base
            val saved = synchronized(this) {
                check(active(gen, lease) && lease === ticket.lease && generation == ticket.generation)
                val confirmed = financialOrder(base, lease).second
                require(store.acceptFor(base) == null)
                OfficeAcceptIntent.create(base, lease.identity, confirmed).also {
                    store.insertAccept(base, it, acceptAuthority(base, lease))
                    acceptSaved = it
                    message = "Payment confirmation saved. Result is not yet confirmed."
                    changed()
                }
            }
            val claimed = synchronized(this) {
                check(active(gen, lease))
                financialOrder(base, lease)
                check(store.claimAccept(saved))
                saved.claimed().also { acceptSaved = it; changed() }
            }
            val result = api.accept(lease, claimed, cancel) {
                synchronized(this) {
                    check(active(gen, lease))
                    val checked = financialOrder(base, lease).second
                    val stored = requireNotNull(store.read(base.localId))
                    require(stored.version == base.version && stored.snapshot == base.snapshot)
                    val local = requireNotNull(store.acceptFor(base))
                    require(local.attempted && local.data() == claimed.data())
                    checked
                }
            }
            synchronized(this) { if (active(gen, lease)) {
                record(base, result.first, result.second, gen, lease)
            } }
        }
    }

    // Without source labels, labels come from the current lease's context if it was observed less than 30 s ago.
    private fun diditLabels(lease: OfficeLease): Map<String, String> {
        val external = diditLabelsSource(lease)
        if (external.isNotEmpty()) return external
        return runCatching {
            val offered = requireNotNull(context)
            require(account.current() === lease)
            require(monotonic() - contextObserved in 0L until 30_000L)
            val spenders = objects(offered, "choices")
            require(spenders.all {
                it.obj("spender").string("subjectId") == lease.identity.subjectId &&
                    it.obj("provider").string("environment") == lease.identity.environment
            })
            // Example: two choices with the same organization ref labelled "A" and "B" drop that
            // ref; a non-UUID ref, a blank label or one over 320 characters also drops it.
            spenders.groupBy { it.obj("spender").string("organizationRef") }.mapNotNull { (ref, group) ->
                val names = group.map { it.string("organizationLabel") }.distinct()
                if (runCatching { OfficeDiditProtocol.uuid(ref) }.isFailure || names.size != 1 || names[0].isBlank() || names[0].length > 320) null else ref to names[0]
            }.toMap()
        }.getOrDefault(emptyMap())
    }

    // Guard for one didit step. Its activity check re-reads the scope source each time, so a
    // changed scope, a reset, an open window or an invalid projection ends the step.
    private fun diditGuard(lease: OfficeLease, generation: Long = this.generation): OfficeDiditGuard {
        val scope = diditScopeSource(lease)
        return OfficeDiditGuard(
            lease, generation,
            { diditPolicy.enabled && diditApi != null && active(generation, lease) && external == null && lease.projectionValid && scope != null && diditScopeSource(lease) == scope },
            { diditLabels(lease) }, monotonic, scope?.first, scope?.second,
        )
    }

    // Shows KYC state for non-imported profiles; when the state has nothing to show, the last view
    // is reused only for the same lease instance and account.
    private fun diditView(lease: OfficeLease?): OfficeDiditView? {
        diditState.bind(lease)
        if (lease == null || diditApi == null) return null
        if (OfficeImportedProfileV2.isProfile(profileState?.view(lease)?.profile)) return null
        val accountId = profileState?.view(lease)?.account?.string("accountId")
        diditState.view(diditGuard(lease))?.let {
            diditDisplay = OfficeDiditView(
                it.choices, it.selected, it.label, it.state,
                false, false, null, it.hasAttempt,
            )
            diditDisplayLease = lease
            diditDisplayAccount = accountId
            return it
        }
        // Falls back to the last shown view of the same lease and account.
        return diditDisplay.takeIf { diditDisplayLease === lease && diditDisplayAccount == accountId }
    }

    // Runs the parked KYC action after accounts were read: open the existing attempt when
    // possible, else show the create consent, else drop it.
    private fun finishKycAction(lease: OfficeLease, gen: Long) {
        val waiting = kycAction ?: return
        kycAction = null
        if (!active(gen, lease) || waiting.lease !== lease || waiting.generation != gen || profileState?.view(lease)?.account?.string("accountId") != waiting.accountId) return
        val guard = diditGuard(lease)
        val view = diditState.view(guard) ?: return
        when {
            view.canOpen -> waiting.onContinue()
            view.canCreate -> {
                diditState.reviewCreate(guard)
                changed()
            }
        }
    }

    private fun clearFinancialForDidit() {
        consent = null
        financialFresh = false
        nextReceipt = null
        qrEntry = null
        inventory = null
    }

    // Runs one didit step on the worker as a busy job, with optional clearing of financial state.
    // Failures reset KYC state, and a 401 also rejects the lease and clears the session.
    // Afterwards a browser ticket that is still valid stays pending and keeps `busy` set;
    // otherwise automatic polling resumes. `deliver` always runs, outside the lock, with the
    // ticket or null.
    private fun diditWork(
        action: (OfficeDiditGuard, OfficeCancellation) -> OfficeDiditBrowserTicket?,
        deliver: (OfficeDiditBrowserTicket?) -> Unit = {},
        clear: Boolean = true,
    ) {
        if (!diditPolicy.enabled || diditApi == null || closed || !visible || busy || external != null) return
        val lease = account.current() ?: return
        diditState.bind(lease)
        if (clear) clearFinancialForDidit()
        cancelPoll()
        val owner = generation
        val guard = diditGuard(lease, owner)
        val cancel = OfficeCancellation()
        val pollOwner = recoveryPoll(lease, owner)
        cancellation = cancel
        busy = true
        changed()
        worker.execute {
            var ticket: OfficeDiditBrowserTicket? = null
            try {
                synchronized(this) { check(guard.active()); cancel.check() }
                ticket = action(guard, cancel)
            } catch (error: Exception) {
                synchronized(this) { if (active(owner, lease)) {
                    failPendingAction()
                    operationReadFailed = currentId != null
                    scannerRead = null
                    diditState.invalidate(true); profileState?.invalidateKyc()
                    if (error is OfficeDiditFailure && error.status == 401) {
                        account.reject(lease); invalidate()
                        context = null
                        selected = null
                        intent = null
                        records = emptyList()
                        currentId = null
                    }
                    changed()
                } }
            } finally {
                var delivered: OfficeDiditBrowserTicket? = null
                synchronized(this) { if (generation == owner && cancellation === cancel) {
                    cancellation = null
                    ticket = ticket.takeIf { guard.active() }
                    diditBrowserPending = ticket
                    diditRecovery = ticket?.let { pollOwner }
                    busy = ticket != null
                    changed()
                    // A pending browser ticket keeps the runtime busy; recovery polling resumes only without one.
                    if (ticket == null) restoreRecovery(pollOwner)
                    delivered = ticket
                } }
                deliver(delivered)
            }
        }
    }

    // Discovers KYC contexts, restores locally saved attempts and selects the profile's
    // organization. It then reads the original attempt if there is one. Imported profiles, no
    // scope or an invalid projection skip discovery. Afterwards a first approval not yet in the
    // profile re-reads accounts once per original request; otherwise the profile payment context
    // loads.
    @Synchronized
    fun discoverDidit() {
        if (busy || external != null || !visible || closed) return
        val lease = account.current() ?: return
        val observed = generation
        diditDiscoveryPending = false
        if (OfficeImportedProfileV2.isProfile(profileState?.view(lease)?.profile) || diditScopeSource(lease) == null
            || !lease.projectionValid
        ) {
            kycAction = null
            changed()
            return
        }
        diditWork({ work, cancel ->
            val api = requireNotNull(diditApi)
            val discovered = api.discover(work.lease, cancel)
            val original = synchronized(this@OfficeRuntime) {
                check(work.active())
                diditState.discover(work, discovered)
                changed()
                for (context in discovered.value.contexts) {
                    val prior = store.diditAttempt(context.owner) ?: continue
                    diditState.restoreClaim(work, context.owner)
                    context.attempt?.let { store.bindDiditOriginal(prior, it.requestId) }
                }
                profileState?.selected(work.lease)?.string("organizationId")
                    ?.let { diditState.select(work, it) }
                diditOriginal(work)
            }
            if (original != null) {
                val receivedRead = api.read(work.lease, original.first, original.second, cancel)
                synchronized(this@OfficeRuntime) {
                    check(work.active())
                    diditState.receive(work, receivedRead, original.first, original.second)
                    profileState?.observeKyc(
                        work.lease,
                        receivedRead,
                        diditState.approvedUntil(work),
                    )
                    changed()
                }
            }
            null
        }, { browser ->
            synchronized(this@OfficeRuntime) {
                if (active(observed, lease)) {
                    finishKycAction(lease, observed)
                    val discoveryGuard = diditGuard(lease)
                    val original = diditState.original(discoveryGuard)
                    val approved = diditState.approvedUntil(discoveryGuard) != null
                    val rawProfile = profileState?.view(lease)?.profile
                    val refreshKey = original?.second
                    if (approved && !OfficeImportedProfileV2.isProfile(rawProfile) &&
                        (rawProfile?.string("kycStatus") ?: "none") != "approved" &&
                        refreshKey != null && kycProfileRefreshKey != refreshKey
                    ) {
                        kycProfileRefreshKey = refreshKey
                        readPaymentAccounts()
                    } else {
                        loadProfilePaymentContext()
                    }
                }
            }
        }, false)
    }

    // Changing the KYC organization clears financial state and reads that organization's attempt.
    @Synchronized
    fun selectDidit(organization: String) {
        if (busy) return
        val lease = account.current() ?: return
        if (diditState.select(diditGuard(lease), organization)) {
            clearFinancialForDidit()
            changed()
            readDidit()
        }
    }

    // Original attempt from state, or else from a locally saved attempt for the readable owner,
    // whose claim is restored.
    private fun diditOriginal(work: OfficeDiditGuard): Pair<OfficeDiditOwner, String>? =
        diditState.original(work) ?: run {
            val owner = diditState.readOwner(work) ?: return null
            val original = store.diditAttempt(owner) ?: return null
            diditState.restoreClaim(work, owner)
            owner to (original.originalRequest ?: original.request)
        }

    // Re-reads the original attempt, or discovers first when none is known.
    @Synchronized
    fun readDidit() {
        val lease = account.current() ?: return
        val original = diditOriginal(diditGuard(lease)) ?: run { discoverDidit(); return }
        diditWork({ work, cancel ->
            val received = requireNotNull(diditApi).read(work.lease, original.first, original.second, cancel)
            synchronized(this@OfficeRuntime) {
                check(work.active())
                diditState.receive(work, received, original.first, original.second)
                profileState?.observeKyc(
                    work.lease,
                    received,
                    diditState.approvedUntil(work),
                )
                changed()
            }
            null
        }, clear = false)
    }

    // Continues at once if an attempt can be opened; if creation is not yet possible, parks the
    // action and re-reads accounts; otherwise shows the create consent.
    @Synchronized
    fun reviewDiditCreate(onContinue: () -> Unit = {}) {
        if (busy || external != null || !visible || closed) return
        val lease = account.current() ?: return
        if (OfficeImportedProfileV2.isProfile(profileState?.view(lease)?.profile)) return
        val accountId = profileState?.view(lease)?.account?.string("accountId") ?: return
        val work = diditGuard(lease)
        val existing = diditState.view(work)
        if (existing?.canOpen == true) {
            onContinue()
            return
        }
        if (existing?.canCreate != true) {
            kycAction = KycAction(lease, generation, accountId, onContinue)
            readPaymentAccounts()
            return
        }
        clearFinancialForDidit()
        diditState.reviewCreate(work)
        changed()
    }

    @Synchronized
    fun dismissDiditCreate(ticket: OfficeDiditConsent) {
        diditState.dismissConsent(ticket)
        changed()
    }

    // Creates a verification attempt after consent. The attempt is saved and claimed in the store
    // before the start call, and the start is authorized in a pre-send callback that re-checks the
    // guard. The server's request id is bound to the saved attempt, and the new attempt is read
    // back once.
    @Synchronized
    fun confirmDiditCreate(ticket: OfficeDiditConsent) {
        if (busy || external != null || !visible || closed) return
        val lease = account.current() ?: return
        val work = diditGuard(lease)
        val claimed = runCatching {
            val claim = UUID.randomUUID().toString()
            diditState.claimCreate(work, ticket, claim)
        }.getOrNull() ?: return
        diditWork({ live, cancel ->
            synchronized(this@OfficeRuntime) {
                check(live.active() && live.lease === claimed.guard.lease &&
                    live.generation == claimed.guard.generation)
            }
            val durable = OfficeDiditLocalAttempt(
                owner = claimed.owner,
                configuration = claimed.configuration,
                request = claimed.request,
            )
            synchronized(this@OfficeRuntime) {
                check(live.active())
                store.insertDidit(durable)
                check(store.claimDidit(durable))
            }
            val created = requireNotNull(diditApi).start(
                live.lease,
                claimed.owner,
                claimed.configuration,
                claimed.request,
                cancel,
            ) { synchronized(this@OfficeRuntime) {
                check(live.active() && live.lease === claimed.guard.lease &&
                    live.generation == claimed.guard.generation)
                diditState.authorizeStart(claimed)
            } }
            synchronized(this@OfficeRuntime) {
                check(live.active())
                store.bindDiditOriginal(durable, requireNotNull(created.value.attempt).requestId)
                diditState.receive(live, created, claimed.owner, null)
                changed()
            }
            val requestId = requireNotNull(created.value.attempt).requestId
            val receivedRead = requireNotNull(diditApi).read(live.lease, claimed.owner, requestId, cancel)
            synchronized(this@OfficeRuntime) {
                check(live.active())
                diditState.receive(live, receivedRead, claimed.owner, requestId)
                profileState?.observeKyc(
                    live.lease,
                    receivedRead,
                    diditState.approvedUntil(live),
                )
                changed()
            }
            null
        })
    }

    // Reads the attempt to open and hands out a browser ticket only if the read allows opening.
    @Synchronized
    fun prepareDiditBrowser(deliver: (OfficeDiditBrowserTicket?) -> Unit) {
        if (busy || external != null) return
        val lease = account.current() ?: return
        val prepared = diditState.beginOpen(diditGuard(lease)) ?: return
        diditWork({ work, cancel ->
            val received = requireNotNull(diditApi).read(work.lease, prepared.owner, prepared.request, cancel)
            synchronized(this@OfficeRuntime) {
                check(work.active())
                val opened = diditState.receive(work, received, prepared.owner, prepared.request, prepared)
                changed()
                opened
            }
        }, deliver)
    }

    @Synchronized
    fun diditBrowserPending(ticket: OfficeDiditBrowserTicket): Boolean =
        diditBrowserPending === ticket && ticket.guard.active()

    // Opens the browser for the pending ticket. The open callback resets the runtime first and
    // re-derives the poll owner for the new generation. A failed open restores polling.
    @Synchronized
    fun launchDidit(ticket: OfficeDiditBrowserTicket, launch: (String) -> Unit): Boolean {
        if (diditBrowserPending !== ticket) return false
        var owner = diditRecovery
        val opened = diditState.launch(ticket) {
            invalidate()
            val matching = owner?.takeIf { intent === it.intent }
            owner = matching?.let { recoveryPoll(it.lease, generation) }
            launch(it)
        }
        if (diditBrowserPending === ticket) {
            diditBrowserPending = null
            diditRecovery = null
            busy = false
        }
        changed()
        if (!opened) restoreRecovery(owner)
        return opened
    }

    @Synchronized
    fun diditBrowserFailed(ticket: OfficeDiditBrowserTicket) {
        if (diditBrowserPending !== ticket) return
        val owner = diditRecovery
        diditState.browserFailed(ticket)
        diditBrowserPending = null
        diditRecovery = null
        busy = false
        changed()
        restoreRecovery(owner)
    }

    @Synchronized
    fun clockNow(): Long = monotonic()

    @Synchronized
    fun refreshProfile() {
        if (busy || !visible || closed || external != null) return
        diditDiscoveryPending = true
        readPaymentAccounts()
    }

    @Synchronized
    fun profileView(): OfficeProfileView? {
        if (!visible || closed) return null
        val lease = account.current() ?: return null
        return profileState?.view(lease)
    }

    // Reads payment accounts and the selected profile, unless the session uses a device key or
    // profiles are off; pending follow-up flags are cleared first because this read replaces them.
    @Synchronized
    fun readPaymentAccounts() {
        val lease = account.current()
        if (lease?.deviceKey == true) return
        profileContextPending = false
        profileRefreshPending = false
        diditDiscoveryPending = false
        val api = profileApi ?: return
        val state = profileState ?: return
        launch { lease, cancel, seal ->
            loadPaymentAccounts(this, api, state, lease, cancel, seal)
            // Without a payment account the queued KYC action is dropped; a failure drops it in
            // loadPaymentAccounts.
            synchronized(this) { if (active(seal, lease) && state.selected(lease) == null) kycAction = null }
        }
    }

    // Refreshes the session, loads accounts and local history and selects an account: a pending
    // request first, else the stored choice, which is then saved. It reads that account's profile
    // and, for an approved profile missing an occupation, the occupation list. Afterwards it
    // queues didit discovery or, for imported profiles, the profile context. `stage` names the
    // failed step, for example "accounts" when the account list call fails; the failure is
    // recorded and rethrown so `launch` handles it too.
    private fun loadPaymentAccounts(runtime: OfficeRuntime, api: OfficeProfileApi, state: OfficeProfileState, lease: OfficeLease, scope: OfficeCancellation, seal: Long) {
        // Names the step that failed, for the reported problem.
        var stage = "session"
        try {
            synchronized(runtime) {
                check(runtime.active(seal, lease))
                state.loading(lease)
                runtime.changed()
            }
            runtime.account.refresh(lease, scope)
            stage = "accounts"
            val accounts = api.accounts(lease, scope)
            val selectedAfterRefresh = synchronized(runtime) {
                check(runtime.active(seal, lease))
                state.accounts(lease, accounts)
                stage = "local_history"
                val inventory = runtime.captureInventory(lease)
                runtime.inventory = inventory
                runtime.records = runtime.latest(requireNotNull(inventory).rows)
                val pending = runtime.pendingAccountSelection
                runtime.pendingAccountSelection = null
                if (pending != null) state.select(lease, pending) else state.restoreSelection(lease, runtime.store.selectedAccount(lease.identity))
                val selected = state.selected(lease)
                if (selected != null) runtime.store.selectAccount(lease.identity, selected.string("accountId"))
                selected
            }
            selectedAfterRefresh?.let { selected ->
                stage = "profile"
                val profile = api.read(lease, selected, scope)
                synchronized(runtime) {
                    check(runtime.active(seal, lease))
                    state.install(lease, selected, profile)
                    runtime.changed()
                }
                val imported = OfficeImportedProfileV2.isProfile(profile.value)
                if (!imported && profile.value.string("kycStatus") == "approved" && "occupation" in profile.value.strings("missingFields") && state.view(lease).occupations.isEmpty()) {
                    stage = "occupations"
                    val occupations = api.occupations(lease, selected, scope)
                    synchronized(runtime) {
                        check(runtime.active(seal, lease))
                        state.occupations(lease, selected, occupations)
                    }
                }
                synchronized(runtime) {
                    if (runtime.active(seal, lease)) {
                        runtime.diditDiscoveryPending = !imported && runtime.diditPolicy.enabled && runtime.diditScopeSource(lease) != null
                        runtime.profileContextPending = imported
                    }
                }
            }
            synchronized(runtime) {
                if (runtime.active(seal, lease)) runtime.changed()
            }
        } catch (exception: Exception) {
            synchronized(runtime) {
                if (runtime.active(seal, lease)) {
                    runtime.kycAction = null
                    state.error(
                        when (exception) {
                            is OfficeProfileFailure -> exception.problem()
                            is OfficeApiFailure -> OfficeProfileProblem(stage, exception.status, "payment_context_unavailable")
                            else -> OfficeProfileProblem(
                                stage,
                                0,
                                if (exception is OfficeStorageUncertain) "local_state_unavailable" else "invalid_response",
                            )
                        },
                    )
                }
            }
            throw exception
        }
    }

    // Loads the context for a profile with a payment method. Every choice must belong to this
    // lease. The previous choice is kept if still preparable, else the single preparable choice is
    // chosen, else none. Without a method, a waiting scan and pending action are dropped.
    private fun loadProfilePaymentContext() {
        val lease = account.current() ?: return
        val state = profileState
        if (state?.method(lease) == null || busy || external != null) {
            scannerRead = null
            failPendingAction()
            return
        }
        launch { current, scope, seal ->
            val response = api.call("/context", current.bearer(), "OfficeContext", scope)
            require(
                response.first.objects("choices").all { choice ->
                    choice.obj("spender").string("subjectId") == current.identity.subjectId &&
                        choice.obj("provider").string("environment") == current.identity.environment
                },
            )
            synchronized(this) {
                check(active(seal, current))
                context = response.first
                contextObserved = monotonic()
                val ready = response.first.objects("choices").filter { choice ->
                    paymentAuthority.canPrepare(current, choice, now())
                }
                selected = selected?.takeIf { old -> ready.any { it == old } } ?: ready.singleOrNull()
                changed()
            }
        }
    }

    // Switches payment account when no operation is loaded. The same account only refreshes a
    // stale profile. A known account is saved and KYC, consent and context are cleared; an unknown
    // one is requested for the next accounts read.
    @Synchronized
    fun selectPaymentAccount(id: String) {
        if (busy || !visible || external != null || intent != null) return
        val lease = account.current() ?: return
        val unchanged = profileState?.view(lease)?.account?.string("accountId") == id
        if (unchanged) {
            profileState?.takeIf { !it.view(lease).fresh }?.let { refreshProfile() }
            return
        }
        pendingAction = null
        if (profileState?.select(lease, id) == true) {
            store.selectAccount(lease.identity, id)
            kycProfileRefreshKey = null
            kycAction = null
            diditDisplay = null
            consent = null
            financialFresh = false
            context = null
            selected = null
            remoteOrder = null
            diditState.invalidate()
            readPaymentAccounts()
        } else {
            pendingAccountSelection = id
            readPaymentAccounts()
        }
    }

    // Reads one server order for the history screen. The id must be a UUID, or the call throws
    // before anything starts. The order must belong to this subject, the selected account's
    // organization and route, and this environment. It is shown only if the account is still
    // selected.
    @Synchronized
    fun readHistoryOrder(id: String) {
        OfficeDiditProtocol.uuid(id)
        val lease = account.current() ?: return
        val selectedAccount = profileState?.selected(lease) ?: return
        launch { current, scope, seal ->
            val response = api.call("/${OfficeApi.escape(id)}", current.bearer(), "OrderRecoveryResult", scope)
            val order = OfficeProtocol.payload(response.first)
            require(
                order.string("id") == id &&
                    order.obj("spender").string("subjectId") == current.identity.subjectId &&
                    order.obj("spender").string("organizationRef") == selectedAccount.string("organizationId") &&
                    order.obj("provider").string("routeBindingRef") == selectedAccount.string("accountId") &&
                    order.obj("provider").string("environment") == current.identity.environment,
            )
            synchronized(this) {
                if (active(seal, current) && profileState?.selected(current) == selectedAccount) {
                    remoteOrder = response.first
                    changed()
                }
            }
        }
    }

    @Synchronized
    fun historyOrder(): OObject? =
        remoteOrder.takeIf { visible && !closed && account.current() != null }

    // Refreshes session and accounts, requires the same selected account, and then loads its
    // history; any failure marks the history errored and is rethrown to `launch`.
    @Synchronized
    fun readOwnHistory() {
        if (busy || closed || !visible || external != null) return
        val api = profileApi ?: return
        val state = profileState ?: return
        val lease = account.current() ?: return
        val selected = state.view(lease).account
        if (selected == null) {
            state.historyError(lease)
            changed(); return
        }
        state.historyLoading(lease)
        launch { current, scope, seal ->
            try {
                account.refresh(current, scope)
                val accounts = api.accounts(current, scope)
                val refreshed = synchronized(this) {
                    check(active(seal, current))
                    state.accounts(current, accounts)
                    requireNotNull(state.selected(current)).also { require(it.string("accountId") == selected.string("accountId") && it.string("organizationId") == selected.string("organizationId") && it.string("environment") == selected.string("environment")) }
                }
                val history = api.history(current, refreshed, scope)
                synchronized(this) {
                    check(active(seal, current) && state.selected(current) == refreshed)
                    state.history(current, refreshed, history)
                    changed()
                }
            } catch (exception: Exception) {
                synchronized(this) {
                    if (active(seal, current)) {
                        state.historyError(current)
                        changed()
                    }
                }
                throw exception
            }
        }
    }

    // Saves occupation details for an approved, enabled, non-imported profile; a pre-send callback
    // requires the profile to be unchanged.
    @Synchronized
    fun saveProfileDetails(details: QrProfileDetails) {
        val api = profileApi ?: return
        val state = profileState ?: return
        launch { lease, scope, seal ->
            val view = synchronized(this) { state.view(lease).also { require(it.fresh) } }
            val account = requireNotNull(view.account)
            val profile = requireNotNull(view.profile)
            require(view.occupations.any { it.string("code") == details.occupation } && !OfficeImportedProfileV2.isProfile(profile) && profile.bool("enabled") && profile.string("kycStatus") == "approved")
            val accepted = api.save(lease, details.request(account, profile.string("revision")), scope) {
                synchronized(this) { check(active(seal, lease)); require(state.view(lease).profile == profile) }
            }
            synchronized(this) {
                check(active(seal, lease))
                state.install(lease, account, accepted)
                changed()
            }
        }
    }

    @Synchronized
    fun registerPaymentCustomer() {
        val api = profileApi ?: return
        val state = profileState ?: return
        launch { lease, scope, seal ->
            registerPaymentCustomer(api, state)(lease, scope, seal)
        }
    }

  fun registrationAttempted(): Boolean =
    synchronized(this) {
      // Unknown counts as attempted: no lease, no selected account or an unreadable store all
      // return true.
      val lease = account.current() ?: return true
      val selectedAccount = profileState?.selected(lease) ?: return true
      runCatching { store.registration(lease.identity, selectedAccount) != null }.getOrDefault(true)
    }

  // Step that registers the fresh, eligible profile as a payment customer for the given lease.
  private fun registerPaymentCustomer(
    profileApi: OfficeProfileApi,
    profileState: OfficeProfileState,
  ): (OfficeLease, OfficeCancellation, Long) -> Unit =
    { lease, cancel, generation ->
      val cached = synchronized(this) {
        // The cached profile must be fresh, enabled and unregistered. Imported profiles also need
        // verification and authorized, unexpired access, and others need KYC approval and a
        // supplement. The request is saved in the store before sending, and the pre-send callback
        // requires that saved request unchanged. Afterwards a profile refresh is queued.
        profileState.view(lease).also { require(it.fresh) }
      }
      val cachedAccount = requireNotNull(cached.account)
      val cachedProfile = requireNotNull(cached.profile)
      require(
        cachedProfile.bool("enabled") &&
          cachedProfile.string("registrationStatus") == "not_registered",
      )
      if (OfficeImportedProfileV2.isProfile(cachedProfile)) {
        require(
          cached.importedVerified &&
            lease.projectionValid &&
            lease.officeAccess == "authorized" &&
            lease.expiresAt > now(),
        )
      } else {
        require(
          cachedProfile.string("kycStatus") == "approved" &&
            cachedProfile.get("supplement") !== ONull,
        )
      }
      val registration = officeObject(
        "organizationId" to cachedAccount.get("organizationId"),
        "accountId" to cachedAccount.get("accountId"),
        "expectedRevision" to cachedProfile.get("revision"),
        "clientRequestId" to OString(OfficeIntent.key()),
      )
      synchronized(this) {
        check(active(generation, lease))
        require(profileState.view(lease).profile == cachedProfile)
        store.insertRegistration(lease.identity, cachedAccount, registration)
      }
      val received = profileApi.register(lease, registration, cancel) {
        synchronized(this) {
          check(active(generation, lease))
          require(profileState.view(lease).profile == cachedProfile)
          require(store.registration(lease.identity, cachedAccount) == registration)
        }
      }
      synchronized(this) {
        check(active(generation, lease))
        profileState.install(lease, cachedAccount, received)
        profileRefreshPending = true
        changed()
      }
    }

  @Synchronized
  fun canChooseCompany(choice: OObject): Boolean {
    val lease = account.current() ?: return false
    if (!visible || closed) return false
    val choices = context?.objects("choices") ?: emptyList()
    // A choice qualifies only if it is in the current context and the authority can prepare it
    // now.
    return choice in choices && paymentAuthority.canPrepare(lease, choice, now())
  }

  @Synchronized
  fun companyPresentation(choice: OObject): QrCompanyPresentation? {
    val lease = account.current() ?: return null
    if (!canChooseCompany(choice)) return null
    return profileState?.company(lease, choice)
  }

  @Synchronized
  fun quotePresentation(ticket: OfficeConsentTicket): QrQuotePresentation? =
    runCatching {
      require(validConsent(ticket))
      val quote = ticket.order.obj("quote")
      // The shown quote lives at most 30 seconds, and never past its own expiry.
      val remaining = minOf(
        30_000L,
        Duration.between(
          financialOrder(ticket.base, ticket.lease).second,
          quote.time("expiresAt"),
        ).toMillis(),
      )
      require(remaining > 0L)

      QrQuotePresentation(
        quote.obj("merchant").string("name"),
        moneyDisplay(quote.obj("payee")),
        moneyDisplay(quote.obj("companyEstimate"), 2),
        moneyDisplay(quote.obj("companyMaxCost"), 6, true),
        quote.objects("fees").map { fee ->
          QrFeePresentation(moneyDisplay(fee.obj("money")), fee.bool("includedInCompanyEstimate"))
        },
        quote.string("expiresAt"),
        Math.addExact(monotonic(), remaining),
      )
    }.getOrNull()

  // Keeps the first intent for each family, organization and root key.
  private fun latest(all: List<OfficeIntent>): List<OfficeIntent> {
    // Keys are compared as lists, so the first row per family, organization and root key in input
    // order wins.
    val seen = HashSet<List<String>>()
    return all.mapNotNull { intent ->
      if (!seen.add(listOf(intent.family, intent.organization, intent.rootKey))) {
        null
      } else {
        intent
      }
    }
  }

  @Synchronized
  override fun close() {
    // Close is one-way and idempotent: it resets, then closes the clients, stops the worker with
    // interruption and closes the store last.
    if (closed) return
    closed = true
    visible = false
    invalidate()
    recoveryKit = null
    kitRequiresPasskeyLogin = false
    account.close()
    api.close()
    diditApi?.close()
    profileApi?.close()
    paynaraApi?.close()
    worker.shutdownNow()
    store.close()
  }

  private enum class ActionKind { SCAN, QUOTE, REFRESH, REVIEW }

  // State of the one open external window; `generation` is mutable so a partial reset can re-stamp
  // it, and `finish*` fields track enrollment's two-phase finish.
  private class ExternalWindow(
    val ticket: OfficeExternalTicket,
    val lease: OfficeLease?,
    val choice: OObject?,
    val challenge: OfficeChallenge?,
    val operation: String?,
    val started: Long,
    var generation: Long,
  ) {
    var accountId: String? = null
    var phase: WindowPhase = WindowPhase.LAUNCHED
    var received = false
    var paynaraTHB = false
    var payload: String? = null
    val enrollment: Boolean
      get() = challenge?.flow == OfficeAuthFlow.DEVICE_ENROLLMENT
    var finishQueued = false
    var finishDone = false
    var finishCancellation: OfficeCancellation? = null
    var verified: OfficeVerifiedLogin? = null
  }

  // A queued action with the session, account, choice and base intent it was requested for;
  // `ready` is the scan ticket handed out and `reviewReadStarted` marks a review's second phase.
  private class PendingAction(
    val kind: ActionKind,
    val lease: OfficeLease,
    val generation: Long,
    val accountId: String?,
    val choice: OObject,
    val base: OfficeIntent?,
    val started: Long,
    val amount: String,
    val recipient: String,
    val scanReady: ((OfficeUiTicket) -> Unit)?,
  ) {
    var ready: OfficeUiTicket? = null
    var reviewReadStarted = false
  }

  // A scanned payload waiting for access to be re-read, with the window's lease, generation,
  // account and choice for the freshness checks in `finishScannerRead`.
  private class ScannerRead(
    val ticket: OfficeExternalTicket,
    val lease: OfficeLease,
    val generation: Long,
    val accountId: String?,
    val choice: OObject,
    val started: Long,
    val payload: String,
  )
}
