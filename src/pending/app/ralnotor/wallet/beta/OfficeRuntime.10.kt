package app.ralnotor.wallet.beta

import java.io.Closeable
import java.time.Instant

internal class OfficeRuntime private constructor(
    private val account: OfficeAccount,
    private val store: OfficeStore,
    private val now: () -> Instant,
    private val monotonic: () -> Long,
    private val changed: () -> Unit,
    private val paymentAuthority: OfficePaymentAuthority,
    private val diditPolicy: OfficeDiditPolicy,
    private val profileApi: OfficeProfileApi?,
    private val profileState: OfficeProfileState?,
) : Closeable {
    private var diditDiscoveryPending = false
    private var cancellation: OfficeCancellation? = null
    private var closed = false
    private var context: OObject? = null
    private var contextObserved = -1L
    private var currentId: String? = null
    private var generation = 0L
    private var editedDraft: OfficeInputDraft? = null
    private var external: ExternalWindow? = null
    private var financialFresh = false
    private var financialObserved = 0L
    private var intent: OfficeIntent? = null
    private var acceptSaved: OfficeAcceptIntent? = null
    private var operationReadFailed = false
    private var readAfter = 0L
    private var selected: OObject? = null
    private var visible = false
    private var consent: OfficeConsentTicket? = null
    private var busy = false
    private var message: String? = null
    private var backoff = 3_000L
    private var reviewProblem: String? = null
    private var inventory: OfficeNextOrderInventory? = null
    private var nextReceipt: OfficeNextOrderReceipt? = null
    private var qrEntry: OfficeQrEntry? = null
    private val blockedAcceptOrders = mutableSetOf<String>()
    private val deferredResolutions = mutableListOf<OfficeIntent>()
    private var deferredLease: OfficeLease? = null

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
        // Capturing the inventory reads the store, so the lease, the receipt and the current
        // intent are checked again after it. If any of them changed meanwhile, nothing is
        // deferred.
        if (!fresh.sameCurrent(old) || !fresh.deferrableResolution(old, blockedAcceptOrders) ||
            fresh.newQrBlock(blockedAcceptOrders) != OfficeNextOrderBlock.READY ||
            account.current() !== lease ||
            nextReceipt !== receipt ||
            !receipt.matches(intent, lease, generation, monotonic())
        ) return
        // Deferred resolutions belong to one lease, so the list is restarted when a different
        // lease defers.
        if (deferredLease !== lease) deferredResolutions.clear()
        deferredLease = lease
        deferredResolutions += old
        invalidate()
        inventory = fresh
        // Binding the QR entry to this lease and generation is what later lets qrBlock accept
        // financial rows.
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

    private fun qrBlock(
        lease: OfficeLease?,
        current: OfficeNextOrderInventory? = inventory,
    ): OfficeNextOrderBlock {
        if (lease == null) return OfficeNextOrderBlock.READ_REQUIRED
        val fresh = current ?: return OfficeNextOrderBlock.READ_REQUIRED
        val display = profileState?.view(lease)?.profile
        // An imported V2 profile must still resolve a fresh canResolve choice, even when nothing
        // financial is pending.
        if (OfficeImportedProfileV2.isProfile(display) && runCatching {
                freshChoice("canResolve", lease)
            }.isFailure
        ) return OfficeNextOrderBlock.READ_REQUIRED
        val base = fresh.newQrBlock(blockedAcceptOrders)
        if (base != OfficeNextOrderBlock.READY) return base
        if (fresh.hasFinancial(blockedAcceptOrders)) {
            // Financial rows are allowed only after a QR entry made under the same lease and
            // generation. Any generation change forces a new read.
            if (qrEntry?.lease !== lease ||
                qrEntry?.generation != generation
            ) return OfficeNextOrderBlock.READ_REQUIRED
            if (runCatching { freshChoice("canResolve", lease) }.isFailure)
                return OfficeNextOrderBlock.READ_REQUIRED
        }
        return OfficeNextOrderBlock.READY
    }

    private fun nextBlock(lease: OfficeLease?): OfficeNextOrderBlock? {
        val base = intent ?: return null
        // An unresolved resolve intent can move on only if its receipt is current and the
        // inventory lets it be deferred. Otherwise it is reported as UNSETTLED.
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

    @Synchronized
    fun nextQr() {
        if (busy || !visible || external != null ||
            nextBlock(account.current()) != OfficeNextOrderBlock.READY
        ) return
        val receipt = requireNotNull(nextReceipt)
        // State can change while the launch is pending, so every condition is checked again inside
        // the lock before anything is reset.
        launch { lease, _, token ->
            synchronized(this) {
                check(
                    active(token, lease) &&
                        nextReceipt === receipt &&
                        receipt.matches(intent, lease, token, monotonic())
                )
                val fresh = captureInventory(lease)
                require(
                    fresh.sameCurrent(receipt.base) &&
                        fresh.settledA(receipt.base) &&
                        fresh.block(
                            blockedAcceptOrders,
                            deferredRows(lease),
                        ) == OfficeNextOrderBlock.READY
                )
                // This runs after captureInventory. It rechecks against account.current() and the
                // live generation, not the launch token, so a lease swap or a generation bump
                // during the read aborts the step.
                check(
                    active(token, lease) &&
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
                        // Didit discovery is queued only on the profile path, and only when the
                        // policy enables it.
                        diditDiscoveryPending = diditPolicy.enabled
                        readPaymentAccounts()
                    } else {
                        loadContext()
                    }
            }
        }
    }

    /**
     * Returns the latest of three clocks: the device clock, and each server time moved forward by
     * the monotonic time since it was read. For example, an order serverTime of 12:00:00 read
     * 5_000 ms ago gives 12:00:05. With a device clock of 12:00:03, the result is 12:00:05.
     */
    private fun financialTime(order: OObject): Instant {
        val offset = monotonic() - financialObserved
        // The financial read must be at most 30 s old. A negative offset means the monotonic clock
        // is not consistent and is rejected.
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

    private fun financialOrder(base: OfficeIntent, lease: OfficeLease): Pair<OObject, Instant> {
        require(
            !closed && visible && external == null &&
                account.current() === lease && recoveryCodes.isEmpty()
        )
        val current = intent
        // The intent must be exactly the one the caller saw: same local id, version and snapshot.
        // A concurrent refresh therefore fails this check instead of approving a newer order.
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
        // Accept is limited to office-treasury orders from the sqril sandbox provider, and only
        // under a sandbox lease.
        require(
            order.string("fundingMode") == "office_treasury" &&
                order.obj("provider").string("id") == "sqril" &&
                order.obj("provider").string("environment") == "sandbox" &&
                lease.identity.environment == "sandbox"
        )
        require(paymentAuthority.permits(lease, order, instant))
        return order to instant
    }

    private fun acceptAuthority(base: OfficeIntent, lease: OfficeLease): OObject {
        val present = freshChoice("canAccept", lease)
        // A changed canAccept choice is accepted only for an imported V2 profile with a matching
        // receipt, and only after OfficeAcceptRules reviews the change.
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
            // The window is checked in monotonic time. A ticket from an older generation, or with
            // a negative age, is invalid.
            require(
                consent === ticket && generation == ticket.generation &&
                    monotonic() - ticket.opened in 0..30_000,
            )
            val (order, instant) = financialOrder(ticket.base, ticket.lease)
            require(order == ticket.order && selected == ticket.choice)
            require(paymentAuthority.permits(ticket.lease, order, instant))
        }.isSuccess

    private fun financialView(): OfficeFinancialView {
        val base = intent
        val current = account.current()
        val quote = base
            ?.takeIf { it.family == "quote" }
            ?.snapshot
            ?.takeIf { it.string("kind") == "order" }
        val order = quote?.obj("order")
        val unselected = order != null && current != null &&
            paymentAuthority.permits(current, order, now()) &&
            store.supportsAccept
        // An expired or no longer qualifying consent is cleared here, as a side effect of building
        // the view. canReview below therefore sees the updated value.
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
            unselected,
            canReview,
            currentConsent,
            saved,
            acceptPending,
            canPrepare,
            reviewProblem,
        )
    }

    @Synchronized
    fun reviewAccept(): OfficeConsentTicket? {
        val view = financialView()
        if (!view.canReview) return null
        val base = requireNotNull(intent)
        val current = requireNotNull(account.current())
        // The order is derived again under the lock, so the ticket records the order that passed
        // the checks at this moment.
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
        // Checked by identity, so dismissing an older ticket never clears a newer one.
        if (consent === ticket) {
            consent = null
            changed()
        }
    }
}
