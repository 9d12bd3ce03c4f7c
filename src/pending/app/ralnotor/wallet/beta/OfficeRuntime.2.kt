package app.ralnotor.wallet.beta

import java.io.Closeable
import java.time.Instant
import java.util.concurrent.ScheduledExecutorService
import kotlin.text.Charsets

class OfficeRuntime internal constructor(
    private val account: OfficeAccount,
    private val store: OfficeStore,
    private val now: () -> Instant,
    private val monotonic: () -> Long,
    private val changed: () -> Unit,
    private val profileApi: OfficeProfileApi?,
    private val profileState: OfficeProfileState?,
    private val paynaraApi: OfficePaynaraTHBApi?,
    private val paynaraJournal: OfficePaynaraTHBJournal?,
    private val worker: ScheduledExecutorService
) : Closeable {
    private enum class ActionKind {
        SCAN,
        QUOTE,
        REFRESH,
        REVIEW
    }

    private enum class WindowPhase {
        LAUNCHED,
        PAUSED,
        STOPPED,
        RETURNED
    }

    private var selected: OObject? = null
    private var intent: OfficeIntent? = null
    private var currentId: String? = null
    private var visible = false
    private var closed = false
    private var busy = false
    private var generation = 0L
    private var external: ExternalWindow? = null
    private var pendingChallenge: OfficeChallenge? = null
    private var pendingLogin: PaymentLoginTicket? = null
    private var pendingAction: PendingAction? = null
    private var scannerRead: ScannerRead? = null
    private var authFailed = false
    private var authUncertain = false
    private var actionFailed = false
    private var enrollmentIssue: OfficeEnrollmentIssue? = null
    private var loginStarted = 0L
    private var paynaraDevice: Pair<OfficeLease, OfficePaynaraDeviceStatus>? = null
    private var paynaraDeviceIssue: OfficeLease? = null

    // A window stays valid only for the session, operation and choice it was opened for, and at most 120 s.
    private fun windowValid(window: ExternalWindow): Boolean {
        if (closed || external !== window || window.generation != generation) return false
        // Also rejects a negative difference, so a start mark later than now is treated as
        // invalid.
        if (monotonic() - window.started !in 0L..120_000L) return false
        return when (window.ticket.kind) {
            OfficeExternalKind.SCANNER ->
                account.current() === window.lease &&
                    currentId == window.operation &&
                    selected == window.choice &&
                    (profileState == null ||
                        profileState.view(window.lease).account?.string("accountId") == window.accountId)
            // A credential window needs no current account and a login started within 120 s. An
            // enrollment window also needs an unexpired challenge.
            OfficeExternalKind.CREDENTIAL ->
                pendingChallenge === window.challenge &&
                    pendingLogin === window.challenge?.ticket &&
                    account.current() == null &&
                    monotonic() - loginStarted in 0L..120_000L &&
                    (!window.enrollment ||
                        (window.challenge ?: throw IllegalArgumentException("Required value was null."))
                            .expiresAt > now())
        }
    }

    private fun dropExternal(cancelCredential: Boolean = true) {
        val external = external ?: return
        // An invalid enrollment window with no finish started or done is reported as expired. Once
        // a finish was sent, its outcome is unknown, so auth is marked failed and uncertain.
        if (cancelCredential && external.enrollment && !windowValid(external)) {
            if (external.finishCancellation == null && !external.finishDone) {
                enrollmentIssue = OfficeEnrollmentIssue.EXPIRED
            } else {
                authFailed = true
                authUncertain = true
            }
        }
        external.finishCancellation?.cancel()
        external.verified = null
        external.payload = null
        this.external = null
        // The pending login is cancelled only while this window's challenge still owns it. Callers
        // that hand the payload on pass false so the login stays pending.
        if (cancelCredential && external.ticket.kind == OfficeExternalKind.CREDENTIAL &&
            pendingLogin === external.challenge?.ticket
        ) {
            pendingLogin?.let { account.cancel(it) }
            pendingLogin = null
            pendingChallenge = null
        }
    }

    @Synchronized
    fun beginScannerWindow(prepared: OfficeUiTicket? = null): OfficeExternalTicket? {
        if (prepared != null) {
            val pendingAction = pendingAction ?: return null
            // Only the prepared SCAN action whose ticket matches by identity is consumed.
            if (pendingAction.kind != ActionKind.SCAN || pendingAction.ready !== prepared) return null
            // The action is cleared before validation, so a failed validation is not retried.
            this.pendingAction = null
            if (runCatching { validatePendingAction(pendingAction) }.isFailure) {
                actionFailed = true
                changed()
                return null
            }
        } else if (pendingAction != null) {
            return null
        }
        if (!visible || closed || busy || external != null || intent != null ||
            qrBlock(account.current()) != OfficeNextOrderBlock.READY
        ) return null
        val lease = account.current() ?: return null
        val choice = runCatching { freshChoice("canResolve", lease) }.getOrNull() ?: return null
        val ticket = OfficeExternalTicket(OfficeExternalKind.SCANNER)
        val window = ExternalWindow(ticket, lease, choice, null, currentId, monotonic(), generation)
        // This account id is compared again by windowValid when the result arrives.
        window.accountId = profileState?.view(lease)?.account?.string("accountId")
        external = window
        changed()
        return ticket
    }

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

    private fun windowResult(ticket: OfficeExternalTicket, kind: OfficeExternalKind, value: String?): Boolean {
        val external = external ?: return false
        if (external.ticket !== ticket || ticket.kind != kind) return false
        if (!windowValid(external)) {
            dropExternal()
            changed()
            return false
        }
        // Checked after validity, so a duplicate result for a live window is refused without
        // touching its state.
        if (external.received) return false
        // Same limit for the character count and the UTF-8 size.
        val cap = if (kind == OfficeExternalKind.SCANNER) 32768 else 262144
        // The length check runs first so oversized strings are never encoded. scalarCount's result
        // is unused; only an exception from it rejects the value. For example, 20000 three-byte
        // characters pass the 32768 scanner length but are 60000 bytes, so they are rejected.
        if (value != null && value.length <= cap &&
            runCatching {
                OfficeUnicode.scalarCount(value)
                value.toByteArray(Charsets.UTF_8).size <= cap
            }.getOrDefault(false)
        ) {
            external.received = true
            external.payload = value
            drainWindow(external)
            changed()
            return true
        }
        if (external.enrollment) enrollmentIssue = OfficeEnrollmentIssue.FAILED
        dropExternal()
        changed()
        // external still refers to the dropped window; a rejected scan reloads context unless it
        // was a Paynara scan.
        if (kind == OfficeExternalKind.SCANNER && !external.paynaraTHB && visible) {
            if (profileApi != null) readPaymentAccounts() else loadContext()
        }
        return false
    }

    private fun drainWindow(window: ExternalWindow) {
        // A result that arrives while hidden, paused or stopped stays on the window until
        // drainWindow runs again.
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
            window.payload ?: throw IllegalArgumentException("Required value was null.")
        // The window is dropped before dispatch, but the credential login is kept for finishLogin.
        dropExternal(cancelCredential = false)
        when (window.ticket.kind) {
            OfficeExternalKind.SCANNER -> {
                if (window.paynaraTHB) {
                    // A Paynara scan is discarded if the lease changed or the device is no longer
                    // approved.
                    val lease = paynaraLease() ?: return
                    if (lease !== window.lease) return
                    acceptPaynaraQr(lease, payload)
                    return
                }
                scannerRead = ScannerRead(
                    window.ticket,
                    window.lease ?: throw IllegalArgumentException("Required value was null."),
                    generation,
                    window.accountId,
                    window.choice ?: throw IllegalArgumentException("Required value was null."),
                    window.started,
                    payload
                )
                if (profileApi != null) readPaymentAccounts() else loadContext()
            }
            OfficeExternalKind.CREDENTIAL -> {
                val challenge = window.challenge ?: throw IllegalArgumentException("Required value was null.")
                finishLogin(challenge, payload)
            }
        }
    }

    private fun drainEnrollment(window: ExternalWindow) {
        val challenge = window.challenge ?: throw IllegalArgumentException("Required value was null.")
        if (window.finishDone) {
            val verified = window.verified
            dropExternal(cancelCredential = false)
            completeLogin(challenge, verified)
            return
        }
        // finishQueued keeps repeated drains from queueing a second finish job.
        if (window.finishQueued) return
        window.finishQueued = true
        worker.execute {
            val cancellation = OfficeCancellation()
            val login = runCatching {
                // Inside this lambda, this is the runtime, so the lock is the same monitor the
                // @Synchronized methods use.
                val payload = synchronized(this) {
                    if (external !== window) return@execute
                    if (!windowValid(window)) {
                        dropExternal()
                        changed()
                        return@execute
                    }
                    // While hidden, finishQueued is reset and the payload kept, so a later drain
                    // queues the job again.
                    if (!visible) {
                        window.finishQueued = false
                        return@execute
                    }
                    val payload = window.payload ?: throw IllegalArgumentException("Required value was null.")
                    // The payload is cleared before sending, so it is used only once.
                    window.payload = null
                    window.finishCancellation = cancellation
                    val intentId = challenge.intent ?: throw IllegalArgumentException("Required value was null.")
                    // A refused claim throws inside runCatching, so login stays null; each intent
                    // is finished at most once.
                    require(store.claimAuthFinish(intentId))
                    payload
                }
                // The network call runs outside the lock; the window may be replaced or dropped
                // before it returns.
                account.finish(challenge, payload, cancellation)
            }.getOrNull()
            synchronized(this) {
                // A result for a window that is no longer current is discarded.
                if (external === window) {
                    window.finishDone = true
                    window.verified = login
                    if (!windowValid(window)) {
                        dropExternal()
                    } else {
                        // drainWindow comes back to drainEnrollment, which now sees finishDone and
                        // completes the login.
                        drainWindow(window)
                    }
                    changed()
                }
            }
        }
    }

    private fun paynaraProfileLease(): OfficeLease? {
        val lease = account.current() ?: return null
        if (closed || !visible || paynaraJournal == null) return null
        return if (paynaraApi?.available(lease) == true) lease else null
    }

    private fun paynaraLease(): OfficeLease? {
        val lease = paynaraProfileLease() ?: return null
        // In the wallet flow, the device must be recorded as approved for this exact lease.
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

    private fun updatePaynaraDevice(enroll: Boolean) {
        val lease = paynaraProfileLease() ?: return
        val paynaraApi = paynaraApi ?: throw IllegalArgumentException("Required value was null.")
        if (!paynaraApi.walletFlow || busy || external != null || pendingAction != null) return
        // Enrollment is only offered for a device this lease reports as unregistered.
        if (enroll && paynaraDevice?.takeIf { it.first === lease }?.second?.status != "unregistered") return
        launch { activeLease, cancel, gen ->
            check(activeLease === lease)
            readPaynaraDevice(lease, cancel, gen, enroll)
        }
    }

    private fun readPaynaraDevice(lease: OfficeLease, cancel: OfficeCancellation, gen: Long, enroll: Boolean = false) {
        val paynaraApi = paynaraApi ?: throw IllegalArgumentException("Required value was null.")
        try {
            val status = if (enroll) paynaraApi.enrollDevice(lease, cancel) else paynaraApi.deviceStatus(lease, cancel)
            synchronized(this) {
                // Stale results from an older generation or lease are ignored.
                if (active(gen, lease)) {
                    paynaraDevice = lease to status
                    paynaraDeviceIssue = null
                    changed()
                }
            }
        } catch (error: Exception) {
            // A 401 propagates as an API failure; other errors record which lease the device check
            // failed for.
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
}
