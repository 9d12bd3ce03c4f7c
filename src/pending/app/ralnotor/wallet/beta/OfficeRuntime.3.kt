package app.ralnotor.wallet.beta

import java.io.Closeable

class OfficeRuntime(
    private val account: OfficeAccount,
    private val monotonic: () -> Long,
    private val profileState: OfficeProfileState? = null,
    private val changed: () -> Unit = {},
    private val paynaraApi: OfficePaynaraTHBApi? = null,
    private val paynaraJournal: OfficePaynaraTHBJournal? = null
) : Closeable {
    private var busy = false
    private var currentId: String? = null
    private var external: ExternalWindow? = null
    private var generation = 0L
    private var pendingAction: PendingAction? = null
    private var selected: OObject? = null

    private var paynaraQr: Pair<OfficeLease, String>? = null
    private var paynaraQrTerms: OfficePaynaraQrTerms? = null
    private var paynaraAmount: Pair<OfficeLease, String>? = null
    private var paynaraIssue: Pair<OfficeLease, String>? = null
    private var paynaraResult: Pair<OfficeLease, OfficePaynaraTHBResult>? = null
    private var paynaraHistory: Pair<OfficeLease, List<OfficePaynaraHistoryItem>>? = null
    private var paynaraHistoryIssue: Pair<OfficeLease, String>? = null
    private var paynaraHistoryResult:
        Pair<OfficeLease, OfficePaynaraTHBResult>? = null
    private var paynaraHistorySelection: Pair<OfficeLease, String>? = null
    private var paynaraDevice:
        Pair<OfficeLease, OfficePaynaraDeviceStatus>? = null
    private var paynaraDeviceIssue: OfficeLease? = null

    @Synchronized
    fun paynaraView(): OfficePaynaraTHBView? {
        // The cached pairs are tagged with the lease that produced them. Every read below checks
        // that lease by identity, so state left over from another lease is ignored rather than
        // shown.
        val lease = paynaraProfileLease() ?: return null
        val journal = requireNotNull(paynaraJournal)
        val current = runCatching { journal.current(lease) }
        val requiresConfirmation = runCatching {
            // A failed read of the current attempt also fails this check, so an unreadable journal
            // makes confirmation required.
            val attempt = current.getOrThrow()
            attempt != null && journal.confirmationStarted(lease, attempt)
        }
        val history = paynaraHistory
            ?.takeIf { it.first === lease }
            ?.second
        val saved = runCatching { journal.savedAttempts(lease) }
            .getOrDefault(emptyList())
        // This set removes duplicates when one request is current, in history and saved. Recipient
        // lookups that throw are dropped from the map instead of failing the view.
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

    @Synchronized
    fun beginPaynaraScannerWindow(): OfficeExternalTicket? {
        val lease = paynaraLease() ?: return null
        if (busy || external != null || pendingAction != null) return null
        // A journal read that throws counts as not idle, so no scanner opens while the attempt
        // state is unknown.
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
        // This is null when there is no profile state or no accountId for the lease.
        window.accountId = profileState?.view(lease)?.account?.string("accountId")
        window.paynaraTHB = true
        external = window
        changed()
        return ticket
    }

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
        // A currency read that throws gives null. In the wallet flow that rejects the QR with
        // "storage" instead of "input".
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
            // On rejection, the draft, its terms and its amount are cleared together, so none
            // outlives the QR it belonged to.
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
        // A QR with a fixed input pre-fills the amount. Otherwise the amount is cleared.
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
        // The amount is cleared because it was entered for the previous currency.
        paynaraAmount = null
        paynaraIssue = null
        changed()
    }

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

}
