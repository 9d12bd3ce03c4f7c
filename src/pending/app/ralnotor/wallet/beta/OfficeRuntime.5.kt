package app.ralnotor.wallet.beta

import java.io.Closeable
import java.util.concurrent.ScheduledExecutorService

internal class OfficeRuntime(
    private val account: OfficeAccount,
    private val store: OfficeStore,
    private val profileState: OfficeProfileState? = null,
    private val paynaraApi: OfficePaynaraTHBApi? = null,
    private val paynaraJournal: OfficePaynaraTHBJournal? = null,
    private val worker: ScheduledExecutorService,
    private val deferredResolutions: MutableList<OfficeIntent> = mutableListOf(),
    private val monotonic: () -> Long,
    private val changed: () -> Unit,
) : Closeable {
    var visible = false
        private set
    var busy = false
        private set
    var intent: OfficeIntent? = null
        private set
    var records = emptyList<OfficeIntent>()
        private set
    var currentId: String? = null
        private set
    var selected: OObject? = null
        private set

    private var cancellation: OfficeCancellation? = null
    private var closed = false
    private var automaticReads = 0
    private var generation = 0L
    private var remoteOrder: OObject? = null
    private var context: OObject? = null
    private var pendingLogin: PaymentLoginTicket? = null
    private var loginStarted = 0L
    private var pendingChallenge: OfficeChallenge? = null
    private var recoveryKit: OfficeRecoveryKit? = null
    private var kitRequiresPasskeyLogin = false
    private var authFailed = false
    private var authUncertain = false
    private var enrollmentIssue: OfficeEnrollmentIssue? = null
    private var kycProfileRefreshKey: String? = null
    private var deviceKeyFailed = false
    private var acceptSaved: OfficeAcceptIntent? = null
    private var editedDraft: OfficeInputDraft? = null
    private var operationReadFailed = false
    private var deferredLease: OfficeLease? = null
    private var external: ExternalWindow? = null
    private var pendingAction: PendingAction? = null
    private var paynaraQr: Pair<OfficeLease, String>? = null
    private var paynaraQrTerms: OfficePaynaraQrTerms? = null
    private var paynaraAmount: Pair<OfficeLease, String>? = null
    private var paynaraResult: Pair<OfficeLease, OfficePaynaraTHBResult>? = null
    private var paynaraIssue: Pair<OfficeLease, String>? = null
    private var paynaraHistorySelection: Pair<OfficeLease, String>? = null
    private var paynaraHistoryResult: Pair<OfficeLease, OfficePaynaraTHBResult>? = null
    private var paynaraHistoryIssue: Pair<OfficeLease, String>? = null
    private var paynaraDevice: Pair<OfficeLease, OfficePaynaraDeviceStatus>? = null
    private var paynaraDeviceIssue: OfficeLease? = null

    /**
     * Runs read() outside the lock and applies its result or failure only if the same lease and
     * generation are still active, so a late reply never overwrites newer state.
     */
    private fun paynaraReadResult(
        lease: OfficeLease,
        seen: Long,
        history: Boolean = false,
        read: () -> OfficePaynaraTHBResult,
    ) {
        try {
            val result = read()
            synchronized(this) {
                if (!active(seen, lease)) return
                if (history) {
                    paynaraHistoryResult = lease to result
                    paynaraHistoryIssue = null
                } else {
                    // Failing to journal the provider recipient does not block showing the result.
                    result.providerRecipient?.let { recipient ->
                        runCatching { paynaraJournal!!.rememberProviderRecipient(lease, result.requestId, recipient) }
                    }
                    paynaraResult = lease to result
                    paynaraIssue = null
                }
                changed()
            }
        } catch (failure: Exception) {
            // A 401 is rethrown as an OfficeApiFailure instead of becoming a shown issue, so the
            // caller's auth handling sees it.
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
                // Losing device access also drops the cached device status and records the issue
                // against this lease.
                if (reason == "device_access") {
                    paynaraDevice = null
                    paynaraDeviceIssue = lease
                }
                if (history) paynaraHistoryIssue = lease to reason else paynaraIssue = lease to reason
                changed()
            }
        }
    }

    @Synchronized
    fun abandonPaynaraCheck() {
        val lease = paynaraLease() ?: return
        val client = requireNotNull(paynaraApi)
        val view = paynaraView() ?: return
        val attempt = view.attempt ?: return
        if (busy || external != null || pendingAction != null || !view.canAbandon) return
        // The launched work fails if the lease changed since the tap; the stale issue is cleared
        // under the lock before the abandon request is sent.
        launch { activeLease, seen, generation ->
            if (activeLease !== lease) throw IllegalStateException("Check failed.")
            synchronized(this) {
                if (!active(generation, lease)) throw IllegalStateException("Check failed.")
                paynaraIssue = null
            }
            paynaraReadResult(lease, generation) { client.abandon(lease, attempt, seen) }
        }
    }

    @Synchronized
    fun leaveSubmittedPaynaraAttempt() {
        val lease = paynaraLease() ?: return
        val view = paynaraView() ?: return
        val attempt = view.attempt ?: return
        if (busy || external != null || pendingAction != null || !view.canLeaveSubmitted) return
        // On a journal failure all shown check state is kept and only a storage issue is recorded.
        // Unlike clearPaynaraCheck, a successful leave also drops the history selection and
        // result.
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
        if (busy || intent != null || external != null) return
        val lease = account.current() ?: return
        // Selection, context and order are all dropped before readPaymentAccounts, so the new read
        // starts from no chosen account.
        profileState?.clearSelection(lease)
        context = null
        selected = null
        remoteOrder = null
        kycProfileRefreshKey = null
        invalidate()
        changed()
        readPaymentAccounts()
    }

    @Synchronized
    fun logout() {
        val lease = account.current()
        // A failure to clear the stored selection is ignored so logout always completes.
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
        // The lease is read before account.logout, because afterwards account.current() no longer
        // identifies whose selection to clear.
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
        // Invites with the KCDEVICE2_ prefix go to device-key login when supported; deliver is not
        // called on that path.
        if (account.deviceKeySupported && invite.startsWith("KCDEVICE2_")) startDeviceKeyLogin(invite)
        else beginOfficeEnrollment("registration", invite, null, deliver)
    }

    @Synchronized
    fun startDeviceKeyLogin(invite: String? = null) {
        if (!account.deviceKeySupported || busy || !visible || closed || external != null || account.current() != null || recoveryKit != null) return
        invalidate()
        authFailed = false
        authUncertain = false
        enrollmentIssue = null
        deviceKeyFailed = false
        // Device-key logins always begin under this fixed subject.
        val work = account.begin("66ebf94d-b50f-48b5-b3cf-72816e14bc2f")
        pendingLogin = work
        val requested = generation
        val seen = OfficeCancellation()
        cancellation = seen
        busy = true
        changed()
        // The work checks activeLogin and the cancellation before starting and again at each
        // callback, so a newer operation or logout stops it.
        worker.execute {
            val result = runCatching {
                synchronized(this) {
                    if (!activeLogin(requested, work)) throw IllegalStateException("Check failed.")
                    seen.check()
                }
                account.deviceKeyLogin(work, invite, seen) {
                    synchronized(this) {
                        if (!activeLogin(requested, work)) throw IllegalStateException("Check failed.")
                        seen.check()
                    }
                }
            }.getOrNull()
            synchronized(this) {
                // A superseded login only cancels its own ticket and leaves busy and the other
                // state to the operation that replaced it.
                if (!activeLogin(requested, work)) {
                    account.cancel(work)
                    return@execute
                }
                busy = false
                cancellation = null
                pendingLogin = null
                // Success needs a device-key result for this exact ticket and account.complete
                // returning true; anything else, including an exception, cancels the ticket and
                // marks the device key as failed.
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

    private fun beginOfficeEnrollment(
        kind: String,
        secret: String,
        subject: String?,
        delivered: (OfficeChallenge?) -> Unit,
    ) {
        if (busy || !visible || closed || external != null || account.current() != null || recoveryKit != null) return
        // An invalid binding returns before any state changes, so nothing is reset and no work
        // starts.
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
        val seen = OfficeCancellation()
        cancellation = seen
        busy = true
        changed()
        worker.execute {
            var finishUncertain = false
            val result = runCatching {
                // The auth intent is reused for the same kind and identity, so a retry sends the
                // same requestId.
                var authAttempt = store.authIntent(kind, identity)
                if (authAttempt == null) {
                    authAttempt = OfficeAuthIntent(kind, identity, OfficeIntent.key(), false)
                    store.insertAuthIntent(authAttempt)
                    // Re-reading confirms the store kept this insert; if another requestId is
                    // found, the attempt fails and no challenge is requested.
                    require(store.authIntent(kind, identity)?.requestId == authAttempt.requestId)
                }
                // A claimed finish means the earlier attempt may already have completed, so it is
                // not repeated and the failure is reported as uncertain.
                finishUncertain = authAttempt.finishClaimed
                require(!authAttempt.finishClaimed)
                synchronized(this) {
                    if (!activeLogin(requested, work)) throw IllegalStateException("Check failed.")
                    seen.check()
                }
                if (kind == "registration") {
                    account.registrationChallenge(work, secret, authAttempt, seen)
                } else {
                    account.recoveryChallenge(
                        work, requireNotNull(subject), secret, authAttempt, seen,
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
                // On success pendingLogin stays set so the delivered challenge can finish this
                // same ticket.
                pendingChallenge = result
                if (result == null) {
                    authFailed = true
                    authUncertain = finishUncertain
                    account.cancel(work)
                    pendingLogin = null
                }
                changed()
                // delivered runs under the lock with null on failure, after the state it reports
                // is already set.
                delivered(result)
            }
        }
    }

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
        // Accounts are read only when the kit did not require a passkey login first and an account
        // is logged in.
        if (!requiresLogin && account.current() != null) readPaymentAccounts()
    }

    @Synchronized
    fun rotateRecoveryCodes() {
        if (busy || !visible || closed || external != null || recoveryKit != null) return
        // Device-key leases cannot rotate recovery codes.
        val lease = account.current()?.takeUnless { it.deviceKey } ?: return
        invalidate()
        authFailed = false
        authUncertain = false

        val requested = generation
        val seen = OfficeCancellation()
        cancellation = seen
        busy = true
        changed()
        worker.execute { rotateRecoveryCodesWork(lease, seen, requested) }
    }
}
