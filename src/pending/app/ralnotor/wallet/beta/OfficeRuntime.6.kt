package app.ralnotor.wallet.beta

import java.io.Closeable
import java.time.Instant
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class OfficeRuntime(
    private val api: OfficeApi,
    private val profileApi: OfficeProfileApi? = null,
    private val profileState: OfficeProfileState? = null,
    private val paymentAuthority: OfficePaymentAuthority,
    private val account: OfficeAccount,
    private val worker: ScheduledExecutorService,
    private val monotonic: () -> Long,
    private val now: () -> Instant,
    private val store: OfficeStore,
    private val changed: () -> Unit,
) : Closeable {
    private var context: OObject? = null
    private var selected: OObject? = null
    private var consent: OfficeConsentTicket? = null
    private var intent: OfficeIntent? = null
    private var records: List<OfficeIntent> = emptyList()
    private var inventory: OfficeNextOrderInventory? = null
    private var message: String? = null
    private var contextObserved = 0L
    private var authFailed = false
    private var authUncertain = false
    private var pendingLogin: PaymentLoginTicket? = null
    private var pendingChallenge: OfficeChallenge? = null
    private var loginStarted = 0L
    private var recoveryKit: OfficeRecoveryKit? = null
    private var pendingAction: PendingAction? = null
    private var cancellation: OfficeCancellation? = null
    private var scannerRead: ScannerRead? = null
    private var qrEntry: OfficeQrEntry? = null
    private var external: ExternalWindow? = null
    private var currentId: String? = null
    private var operationReadFailed = false
    private var generation = 0L
    private var financialFresh = false
    private var closed = false
    private var busy = false
    private var diditDiscoveryPending = false
    private var kitRequiresPasskeyLogin = false
    private var profileContextPending = false
    private var profileRefreshPending = false
    private var enrollmentIssue: OfficeEnrollmentIssue? = null
    private var deviceKeyFailed = false
    private val diditState = OfficeDiditState()
    private var nextReceipt: OfficeNextOrderReceipt? = null
    private var visible = false

    // Worker body of a recovery code rotation: the lease is always rejected afterwards,
    // and the session is cleared so the new kit is shown before signing in again.
    private fun runRecoveryRotation(lease: OfficeLease, poll: OfficeCancellation, observed: Long) {
        // The rotation runs outside the lock so other calls are not blocked during the network
        // round trip.
        val kit = runCatching {
            synchronized(this) {
                check(active(observed, lease))
                poll.check()
            }
            account.rotate(lease, poll)
        }.getOrNull()
        synchronized(this) {
            // The lease is rejected before the early return, so it is dropped even when the
            // runtime was closed or superseded.
            account.reject(lease)
            if (closed || generation != observed || !visible) return
            profileState?.bind(null)
            context = null; selected = null; intent = null; records = emptyList()
            currentId = null
            busy = false; cancellation = null
            recoveryKit = kit
            kitRequiresPasskeyLogin = true
            authFailed = kit == null
            authUncertain = kit == null
            changed()
        }
    }

    fun beginLogin(deliver: (OfficeChallenge?) -> Unit) = synchronized(this) {
        // No new login starts while a recovery kit is still shown.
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
                // A stale result cancels the ticket and never reaches deliver.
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

    fun finishLogin(challenge: OfficeChallenge, assertion: String) = synchronized(this) {
        // Any mismatch cancels the ticket. Identity checks (!==) reject a challenge from an
        // earlier beginLogin even if it is equal in value. The window is 0 to 120000 ms of
        // monotonic time, so a reading that went backwards also fails.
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
                    // The claim is made under the lock before the network call, so a second finish
                    // for the same intent fails the require and ends with a null result.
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

    private fun completeLogin(challenge: OfficeChallenge, verified: OfficeVerifiedLogin?) {
        // Freshness is checked again on completion because the worker call can outlast the 120 s
        // window.
        val fresh = pendingChallenge === challenge && verified?.ticket === challenge.ticket &&
            monotonic() - loginStarted in 0..120_000
        // A passkey-only result cancels the ticket but still shows the recovery kit rather than
        // failing the login.
        val recoveryOnly = fresh && verified?.requiresPasskeyLogin == true
        val completed = fresh && !recoveryOnly &&
            runCatching { account.complete(challenge, requireNotNull(verified)) }.getOrDefault(false)
        pendingLogin = null; pendingChallenge = null
        if (!completed && !recoveryOnly) {
            // A failed creation marks the outcome uncertain, since the account may exist anyway.
            authFailed = true; authUncertain = challenge.creation
            account.cancel(challenge.ticket)
        } else {
            if (recoveryOnly) account.cancel(challenge.ticket)
            authFailed = false; authUncertain = false
            val kit = requireNotNull(verified).recoveryKit
            recoveryKit = kit
            kitRequiresPasskeyLogin = recoveryOnly
            // With a kit to show, loading waits until the kit has been dealt with.
            if (kit == null && completed) {
                if (profileApi != null) readPaymentAccounts() else loadContext()
            }
        }
        changed()
    }

    fun cancelLogin(challenge: OfficeChallenge) = synchronized(this) {
        if (pendingLogin !== challenge.ticket || pendingChallenge !== challenge) return@synchronized
        account.cancel(challenge.ticket); invalidate(); changed()
    }

    /**
     * Lease identity (===) makes a re-login invalidate work started under the old lease.
     */
    private fun active(observed: Long, lease: OfficeLease): Boolean =
        !closed && visible && generation == observed && account.current() === lease

    private fun launch(
        expectedDelayMs: Long = 0,
        block: (OfficeLease, OfficeCancellation, Long) -> Unit,
    ) {
        if (closed || !visible || busy || external != null) return
        // Without a current lease nothing is scheduled and busy stays unchanged.
        val lease = account.current() ?: return
        cancelPoll()
        busy = true
        val observed = generation
        val poll = OfficeCancellation()
        cancellation = poll
        changed()
        worker.schedule({
            try {
                // The lock is taken again here because state can change between scheduling and
                // running. A closed runtime, new generation or replaced lease throws into the
                // catch block.
                synchronized(this) { check(active(observed, lease)); poll.check() }
                block(lease, poll, observed)
            } catch (error: Exception) {
                synchronized(this) {
                    if (!active(observed, lease)) return@synchronized
                    // The operation read is marked failed only when an operation id is being
                    // tracked.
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
                        // A missing or non-numeric field counts as 0. For example, 2000 and 5000
                        // give a 5000 ms wait.
                        val serverDelay = (error as? OfficeApiFailure)?.error?.fields?.get("retryAfterMs")
                            ?.let { it as? ONumber }?.value?.toLong() ?: 0L
                        delayRead(maxOf(validServerDelay, serverDelay))
                        schedule(observed, lease)
                    }
                }
            } finally {
                synchronized(this) {
                    // A changed generation means a newer operation owns busy and cancellation, so
                    // they are left alone.
                    if (generation != observed) return@synchronized
                    busy = false; cancellation = null; changed()
                    // At most one follow-up runs per completion, in this priority order.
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

    fun loadContext() = synchronized(this) {
        val runtime = this
        consent = null; financialFresh = false; nextReceipt = null; dropExternal()
        launch { lease, poll, observed ->
            val fetched = api.call("/context", lease.bearer(), "OfficeContext", poll).first
            val fetchedOptions = objects(fetched, "choices")
            // A choice for another subject or environment rejects the whole response through the
            // failure path.
            require(fetchedOptions.all {
                it.obj("spender").string("subjectId") == lease.identity.subjectId &&
                    it.obj("provider").string("environment") == lease.identity.environment
            })
            val rows = captureInventory(lease)
            val latest = latest(rows.rows)
            // Fetching ran unlocked, so the result is applied only if this run is still active.
            synchronized(runtime) {
                if (!active(observed, lease)) return@synchronized
                context = fetched; contextObserved = monotonic(); selected = null
                records = latest; inventory = rows; message = "Choose an office funding context."
                // Polling resumes for an intent that has not reached a terminal state.
                intent?.let { if (!terminal(it)) schedule(observed, lease) }
                changed()
            }
        }
    }

    fun choose(ref: String) = synchronized(this) {
        if (busy || !visible || account.current() == null) return@synchronized
        val options = objects(context ?: return@synchronized, "choices") ?: return@synchronized
        // A ref that matches no choice or several choices is ignored.
        val choice = options.filter { it.string("contextRef") == ref }
            .singleOrNull() ?: return@synchronized
        if (!canChooseCompany(choice)) return@synchronized
        pendingAction = null; dropExternal()
        diditState.invalidate()
        consent = null; nextReceipt = null; selected = choice; changed()
    }

    private fun freshChoice(capability: String, lease: OfficeLease): OObject {
        val selected = requireNotNull(this.selected)
        val context = requireNotNull(this.context)
        require(recoveryCodes.isEmpty())
        require(selected in objects(context, "choices"))
        require(selected.obj("capabilities").bool(capability))
        require(selected.obj("spender").string("subjectId") == lease.identity.subjectId &&
            selected.obj("provider").string("environment") == lease.identity.environment)
        // Elapsed time is clamped at zero. For example, a server time of 12:00:00 observed 30 s
        // ago is treated as 12:00:30.
        val elapsed = maxOf(0L, monotonic() - contextObserved)
        // Expiry must be later than both the estimated server time and the local clock.
        require(time(selected, "expiresAt") > time(context, "serverTime").plusMillis(elapsed) && time(selected, "expiresAt") > now())
        objects(selected, "requirements").forEach {
            // A required item pending manual review blocks the choice.
            require(!it.bool("required") || it.string("resolution") != "manual_review")
        }
        // Authority is checked against the later of the local clock and the estimated server time.
        require(paymentAuthority.canPrepare(lease, selected, maxOf(now(), time(context, "serverTime").plusMillis(elapsed))))
        return selected
    }

    private fun binding(c: OObject) = officeObject(
        "ref" to c.get("contextRef"), "revision" to c.get("contextRevision"),
    )
}
