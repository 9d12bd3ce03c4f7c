package app.ralnotor.wallet.beta

import java.io.Closeable
import java.time.Instant
import java.util.UUID

/**
 * Every Paynara field is paired with the lease it was produced under, and readers compare that
 * lease so values from an earlier lease are ignored.
 */
internal class OfficeRuntime private constructor(
    private val now: () -> Instant,
    private val changed: () -> Unit,
    private val paynaraApi: OfficePaynaraTHBApi?,
    private val paynaraJournal: OfficePaynaraTHBJournal?
) : Closeable {
    private var paynaraQr: Pair<OfficeLease, String>? = null
    private var paynaraQrTerms: OfficePaynaraQrTerms? = null
    private var paynaraAmount: Pair<OfficeLease, String>? = null
    private var paynaraResult: Pair<OfficeLease, OfficePaynaraTHBResult>? = null
    private var paynaraIssue: Pair<OfficeLease, String>? = null
    private var paynaraHistory: Pair<OfficeLease, List<OfficePaynaraHistoryItem>>? = null
    private var paynaraHistoryResult: Pair<OfficeLease, OfficePaynaraTHBResult>? = null
    private var paynaraHistoryIssue: Pair<OfficeLease, String>? = null
    private var paynaraHistorySelection: Pair<OfficeLease, String>? = null
    private var paynaraDevice: Pair<OfficeLease, OfficePaynaraDeviceStatus>? = null
    /**
     * Holds only the lease, because the device issue carries no detail beyond which lease it
     * applies to.
     */
    private var paynaraDeviceIssue: OfficeLease? = null

    @Synchronized
    fun startPaynaraCheck(enteredAmount: String) {
        val lease = paynaraLease() ?: return
        val journal = requireNotNull(paynaraJournal)
        val api = requireNotNull(paynaraApi)
        val gen = paynaraQr ?: return
        if (gen.first != lease) return
        val qr = gen.second ?: return
        val terms = paynaraQrTerms
        val currency = if (api.walletFlow) {
            terms?.currency ?: return
        } else {
            OfficePaynaraCurrency.THB
        }
        // The fixed amount from the QR terms applies only when the entered text matches fixedInput
        // exactly. Otherwise the text is parsed, and unparseable input aborts.
        val amount = terms
            ?.takeIf { it.fixedInput == enteredAmount }
            ?.fixedMinor
            ?: OfficePaynaraTHBProtocol.amountMinor(enteredAmount, currency)
            ?: return
        val readableDevice = paynaraDevice
            ?.takeIf { it.first == lease }
            ?.second
            ?.takeIf { it.approved && it.usesOfficeBudget } != null
        // In the wallet flow, the currency limit is skipped only for an approved device that uses
        // the office budget. A fixed amount must always equal the checked amount.
        if (api.walletFlow && ((!readableDevice && !currency.accepts(amount)) || terms?.fixedMinor?.let { it != amount } == true)) return
        if (busy || external != null || pendingAction != null) return
        // A journal read that throws counts as a pending request, so no new check starts until the
        // journal is known to be empty.
        if (!runCatching { journal.current(lease) == null }.getOrDefault(false)) {
            return
        }
        launch { activeLease, cancel, gen ->
            // The request id is saved in the journal before the check is sent.
            val requestId = UUID.randomUUID().toString()
            // The launch runs later, so the lease, generation and QR are checked again under the
            // lock before anything is written.
            synchronized(this) {
                check(
                    active(gen, lease) && activeLease == lease &&
                        paynaraQr?.second == qr
                ) { "Check failed." }
                // The request id is saved before any state is cleared. If saving fails, the QR
                // stays and the check is never sent.
                val saved = runCatching {
                    journal.saveFirst(lease, requestId, terms?.merchantName)
                }.isSuccess
                if (!saved) {
                    paynaraIssue = lease to "storage"
                    changed()
                    return@launch
                }
                // Clearing the QR stops the same code from starting a second check while this one
                // runs.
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

    @Synchronized
    fun readPaynaraCheck() {
        val lease = paynaraLease() ?: return
        val api = requireNotNull(paynaraApi)
        // A missing or unreadable journal entry leaves nothing to read, so this returns quietly.
        val requestId = runCatching {
            requireNotNull(paynaraJournal).current(lease)
        }.getOrNull() ?: return
        if (busy || external != null || pendingAction != null) return
        launch { activeLease, cancel, gen ->
            check(activeLease == lease) { "Check failed." }
            paynaraReadResult(lease, gen, historical = false) { api.read(lease, requestId, cancel) }
            if (api.walletFlow) readPaynaraDevice(lease, cancel, gen)
        }
    }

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
            check(activeLease == lease) { "Check failed." }
            paynaraReadResult(lease, gen, historical = false) {
                api.confirm(
                    lease, attempt, fingerprint, amount, result.currency, cancel
                ) {
                    // Runs right before the payment is sent: rechecks the state and reserves the confirmation.
                    synchronized(this) {
                        cancel.check()
                        val current = paynaraView()
                        // Uses identity, not equality: any newer result replaces the object and
                        // cancels this confirmation.
                        check(
                            active(gen, lease) &&
                                current?.attempt == attempt &&
                                current.result === result &&
                                current.issue == null &&
                                !current.confirmationStarted &&
                                current.withinAllowance(amount, result.currency) &&
                                Instant.now().isBefore(quote.expiresAt)
                        ) { "Check failed." }
                        // The confirmation is reserved in the journal first. If that fails, the
                        // callback throws instead of returning.
                        val confirmationDurable = runCatching {
                            journal.reserveConfirmation(lease, attempt, result.providerRecipient)
                            Unit
                        }.isSuccess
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

    @Synchronized
    fun loadPaynaraHistory() {
        val lease = paynaraLease() ?: return
        val api = requireNotNull(paynaraApi)
        if (!api.walletFlow || busy || external != null || pendingAction != null) return
        launch { activeLease, cancel, gen ->
            check(activeLease == lease) { "Check failed." }
            try {
                val items = api.history(lease, cancel)
                synchronized(this) {
                    // Items from a superseded generation or lease are dropped.
                    if (active(gen, lease)) {
                        paynaraHistory = lease to items
                        paynaraHistoryIssue = null
                        changed()
                    }
                }
            } catch (error: Exception) {
                // An authorization failure is rethrown to the launch. Every other error is
                // recorded as a history issue.
                if (error is OfficePaynaraTHBFailure && error.status == 401) throw OfficeApiFailure(401, null, null)
                synchronized(this) {
                    if (active(gen, lease)) {
                        // A denied device invalidates the cached device status for this lease.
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

    @Synchronized
    fun readPaynaraHistoryItem(id: String) {
        val lease = paynaraLease() ?: return
        val api = requireNotNull(paynaraApi)
        if (!api.walletFlow || busy || external != null || pendingAction != null) return
        val summary = paynaraHistory
            ?.takeIf { it.first == lease }
            ?.second
            ?.firstOrNull { it.requestId == id }
        // A journal failure is treated the same as having no saved attempt.
        val saved = runCatching {
            requireNotNull(paynaraJournal).savedAttempts(lease)
                .firstOrNull { it.requestId == id }
        }.getOrNull()
        // The currency comes from the history summary, then from the journal. Without either,
        // nothing is read.
        val currency = summary?.currency ?: saved?.currency ?: return
        // Opening a different item drops the result shown for the previous one.
        if (paynaraHistorySelection?.second != id) paynaraHistoryResult = null
        paynaraHistorySelection = lease to id
        launch { activeLease, cancel, gen ->
            check(activeLease == lease) { "Check failed." }
            synchronized(this) {
                check(active(gen, lease)) { "Check failed." }
                paynaraHistoryIssue = null
            }
            paynaraReadResult(lease, gen, historical = true) {
                api.read(lease, id, cancel).also {
                    // A read whose currency differs from the expected one fails instead of being
                    // shown.
                    require(it.currency == currency)
                }
            }
            readPaynaraDevice(lease, cancel, gen)
        }
    }

    private var busy = false
    private var pendingAction: PendingAction? = null
    private var external: ExternalWindow? = null
}
