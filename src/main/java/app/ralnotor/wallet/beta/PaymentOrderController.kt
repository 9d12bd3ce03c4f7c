/*
 * Runs one payment order from server read through either office treasury confirmation or a
 * customer transfer that is authenticated, signed and broadcast, keeping a versioned local record
 * that is committed before each money-moving step. Public calls run under the object's monitor.
 * Each asynchronous port call starts with begin, which returns an epoch ticket, and its callback
 * re-enters the monitor and acts only if finish accepts that ticket, so late or superseded
 * callbacks are dropped. Session changes, store doubt, a backwards clock or conflicting data all
 * go through fail, which sets blocked until a later open clears it.
 */
package app.ralnotor.wallet.beta

/**
 * Closing is one-way: close sets closed and blocked, and open, refresh and finish then refuse all
 * further work.
 */
class PaymentOrderController(
    private val account: PaymentAccountPort,
    private val clock: PaymentOrderClock,
    private val policy: PaymentOrderPolicy,
    private val orders: PaymentOrderPort,
    private val store: PaymentOrderStorePort,
    private val funding: PaymentFundingPort,
    private val authentication: PaymentAuthenticationPort,
    private val ids: PaymentAttemptIds,
) : AutoCloseable {
    private var closed = false
    /**
     * Built in open from the access and the session's identity. Its storageKey addresses the
     * store, and checkSnapshot and checkRecord compare incoming data against it.
     */
    private var binding: PaymentOrderBinding? = null
    private var session: PaymentAccountSession? = null
    /**
     * Last committed record. After open it is replaced only by a successful persist, so it always
     * mirrors what the store accepted.
     */
    private var record: PaymentOrderRecord? = null
    /**
     * Funding preview from prepareFunding. It is cleared by refresh, fail, cancelReview and every
     * signing outcome, so a stale preview cannot be confirmed.
     */
    private var prepared: PaymentPreparedFunding? = null
    private var operation = PaymentOrderOperation.IDLE
    private var notice = PaymentOrderNotice.NONE
    /**
     * Bumped by begin, finish and invalidateOperation, so a ticket matches at most one live
     * callback. Example: begin returns 5, cancelReview bumps epoch to 6, and the callback holding
     * ticket 5 is ignored.
     */
    private var epoch = 0L
    /**
     * Request id of the pending authentication, kept so invalidateOperation can cancel it.
     */
    private var authRequest: String? = null
    /**
     * Set only by fail and close. While set, refresh, persist and canAct refuse work; only open
     * clears it.
     */
    private var blocked = false
    /**
     * True only after acceptSnapshot has accepted the latest server snapshot. Every action
     * requires it.
     */
    private var fresh = false
    /**
     * Session that the order port answered with UNAUTHORIZED. ensureSession treats it as dead, and
     * open refuses to bind to it again.
     */
    private var rejectedSession: PaymentAccountSession? = null
    /**
     * Highest clock value seen so far, which readClock uses to detect time running backwards.
     */
    private var lastClockMillis = 0L

    /**
     * ensureSession may itself call fail, so reading the view can block the controller.
     * confirmTreasury and prepareFunding call view to gate themselves on the current presentation.
     */
    @Synchronized
    fun view(): PaymentOrderView {
        if (!ensureSession()) {
            return PaymentOrderView(
                snapshot = null,
                presentation = null,
                operation = operation,
                notice = notice,
                preview = null,
            )
        }
        val snapshot = record?.snapshot
        // readClock returns 0 after a clock failure, and presentPaymentOrder then sees that value.
        val model = snapshot?.let { presentPaymentOrder(it, readClock(), hasAttempt()) }
        // Actions are only offered on a fresh, unblocked and idle order.
        val actionsAllowed = !blocked && fresh && operation == PaymentOrderOperation.IDLE
        return PaymentOrderView(
            snapshot = snapshot?.frozen(),
            presentation = model?.copy(
                canPrepareFunding = actionsAllowed && model.canPrepareFunding,
                canConfirmTreasury = actionsAllowed && model.canConfirmTreasury,
            ),
            operation = operation,
            notice = notice,
            preview = prepared?.binding,
        )
    }

    @Synchronized
    fun open(access: PaymentOrderAccess) {
        if (closed) return
        val subject = runCatching { account.current() }.getOrNull()
        // A session that was rejected as unauthorized cannot reopen the order; fail keeps the
        // controller blocked.
        if (subject != null && subject == rejectedSession) {
            fail(PaymentOrderNotice.SESSION_CHANGED)
            return
        }
        // Invalidating first drops callbacks that still belong to the previous order and cancels
        // any pending authentication.
        invalidateOperation()
        record = null
        prepared = null
        blocked = false
        fresh = false
        session = subject
        binding = null
        if (subject == null) {
            fail(PaymentOrderNotice.SESSION_CHANGED)
            return
        }
        // Every check below throws on bad input, and the catch turns any throw into
        // STORE_UNCERTAIN with the controller blocked.
        try {
            orderToken(subject.subjectId)
            orderToken(subject.sessionEpoch)
            orderToken(subject.environment)
            require(subject.environment == access.environment)
            // Wallet profile and owner address must both be present or both be absent.
            require((subject.walletProfileId == null) == (subject.ownerAddress == null))
            subject.walletProfileId?.let { orderToken(it) }
            subject.ownerAddress?.let { canonicalOrderAddress(it) }
            orderToken(access.orderId)
            orderToken(access.providerId)
            orderToken(access.accountRef)
            orderToken(access.environment)
            access.selectedAsset?.let { require(it in setOf("TRX", "USDT")) }
            binding = PaymentOrderBinding(
                access = access,
                subjectId = subject.subjectId,
                walletProfileId = subject.walletProfileId,
                ownerAddress = subject.ownerAddress,
            )
            // A found record still passes checkRecord, so a stored record that disagrees with this
            // binding blocks the controller. Missing leaves record null, and acceptSnapshot
            // creates the record later.
            when (val read = store.read(binding!!.storageKey())) {
                is PaymentStoreRead.Found -> record = checkRecord(read.record)
                PaymentStoreRead.Missing -> Unit
                PaymentStoreRead.Unavailable -> {
                    fail(PaymentOrderNotice.STORE_UNCERTAIN)
                    return
                }
            }
        } catch (_: Exception) {
            fail(PaymentOrderNotice.STORE_UNCERTAIN)
            return
        }
        // With the binding in place, refresh starts the first server read.
        refresh()
    }

    @Synchronized
    fun refresh() {
        if (closed || blocked || operation != PaymentOrderOperation.IDLE || !ensureSession()) return
        val context = binding ?: return
        val subject = session ?: return
        // Cleared before the read so that no action runs on old data while the read is in flight.
        fresh = false
        prepared = null
        val ticket = begin(PaymentOrderOperation.READING)
        try {
            orders.read(context.access, subject) { result ->
                synchronized(this) {
                    if (!finish(ticket, PaymentOrderOperation.READING)) return@read
                    when (result) {
                        is OrderPortResult.Success -> if (acceptSnapshot(result.value)) reconcileAttempt()
                        is OrderPortResult.Failure -> orderFailure(result.reason)
                    }
                }
            }
        } catch (_: Exception) {
            // A synchronous throw from the port counts only if this read is still the current
            // operation.
            if (finish(ticket, PaymentOrderOperation.READING)) notice = PaymentOrderNotice.NETWORK_UNKNOWN
        }
    }

    @Synchronized
    fun confirmTreasury() {
        // view re-evaluates the presentation against the current clock, so confirmation is refused
        // once it is no longer offered.
        if (!canAct() || view().presentation?.canConfirmTreasury != true) return
        val current = record ?: return
        // Only one treasury attempt per record; a second confirmation is silently refused.
        if (current.snapshot.terms.mode != OrderFundingMode.OFFICE_TREASURY || current.treasuryAttempt != null) return
        val requestId = try {
            // The new id must pass orderToken. Generator errors and bad ids block with CONFLICT.
            ids.next().also { orderToken(it) }
        } catch (_: Exception) {
            fail(PaymentOrderNotice.CONFLICT)
            return
        }
        val attempt = PaymentTreasuryAttempt(
            requestId = requestId,
            termsHash = current.snapshot.terms.quote.termsHash,
            sessionEpoch = requireNotNull(session).sessionEpoch,
        )
        // The attempt is committed before the port is called, so a later refresh finds it and
        // reconcileAttempt reports RECONCILE_REQUIRED.
        if (!persist(current.copy(treasuryAttempt = attempt))) return
        // Rechecked after the store write. If time ran out, the committed attempt stays in the
        // record but no request is sent. A clock failure yields 0, which also lands here.
        if (!ensureSession() || readClock() <= 0L || readClock() >= current.snapshot.terms.deadlineMillis || blocked) {
            notice = PaymentOrderNotice.EXPIRED
            return
        }
        val ticket = begin(PaymentOrderOperation.CONFIRMING_TREASURY)
        try {
            // The access comes from the committed record's binding, not from the field.
            orders.confirmTreasury(current.binding.access, requireNotNull(session), attempt.termsHash, requestId) { result ->
                synchronized(this) {
                    if (!finish(ticket, PaymentOrderOperation.CONFIRMING_TREASURY)) return@confirmTreasury
                    when (result) {
                        is OrderPortResult.Success -> acceptSnapshot(result.value)
                        is OrderPortResult.Failure -> orderFailure(result.reason)
                    }
                }
            }
        } catch (_: Exception) {
            if (finish(ticket, PaymentOrderOperation.CONFIRMING_TREASURY)) {
                fresh = false
                notice = PaymentOrderNotice.NETWORK_UNKNOWN
            }
        }
    }

    @Synchronized
    fun prepareFunding() {
        if (!canAct() || view().presentation?.canPrepareFunding != true) return
        val snapshot = record?.snapshot ?: return
        // Only customer-transfer orders prepare a funding preview.
        if (snapshot.terms.mode != OrderFundingMode.CUSTOMER_TRANSFER) return
        prepared = null
        val ticket = begin(PaymentOrderOperation.PREPARING)
        try {
            funding.prepare(snapshot.terms) { result ->
                synchronized(this) {
                    if (!finish(ticket, PaymentOrderOperation.PREPARING)) return@prepare
                    when (result) {
                        is OrderPortResult.Success -> if (safeToSign(result.value.binding, false)) {
                            prepared = result.value
                        } else {
                            notice = PaymentOrderNotice.INVALID_PREVIEW
                        }
                        is OrderPortResult.Failure -> notice = PaymentOrderNotice.NETWORK_UNKNOWN
                    }
                }
            }
        } catch (_: Exception) {
            if (finish(ticket, PaymentOrderOperation.PREPARING)) notice = PaymentOrderNotice.NETWORK_UNKNOWN
        }
    }

    @Synchronized
    fun confirmFunding() {
        if (!canAct()) return
        val preview = prepared ?: return
        // Time has passed since preparing, so the preview is checked again. An expired preview is
        // dropped without blocking.
        if (!safeToSign(preview.binding, false)) {
            prepared = null
            notice = PaymentOrderNotice.EXPIRED
            return
        }
        val current = record ?: return
        // The cap of 32 matches the limit checkRecord enforces on load, so a fuller record would
        // fail to load.
        if (current.attempts.size >= 32) {
            fail(PaymentOrderNotice.CONFLICT)
            return
        }
        val requestId = try {
            ids.next().also { orderToken(it) }
        } catch (_: Exception) {
            fail(PaymentOrderNotice.CONFLICT)
            return
        }
        // A duplicate id would break checkRecord's distinct-id rule on the next load.
        if (current.attempts.any { it.id == requestId }) {
            fail(PaymentOrderNotice.CONFLICT)
            return
        }
        val attempt = PaymentFundingAttempt(
            id = requestId,
            termsHash = current.snapshot.terms.quote.termsHash,
            sessionEpoch = requireNotNull(session).sessionEpoch,
            preview = preview.binding,
            stage = PaymentAttemptStage.AUTHORIZING,
        )
        // The AUTHORIZING attempt is committed before authentication starts. A cancel can then
        // move it to STOPPED_BEFORE_SIGN, and a reload sees it.
        if (!persist(current.copy(attempts = current.attempts + attempt))) return
        // Stored only after the commit succeeds, so invalidateOperation cancels only
        // authentications that have a recorded attempt.
        authRequest = requestId
        val ticket = begin(PaymentOrderOperation.AUTHENTICATING)
        try {
            authentication.authenticate(requestId, preview) { result ->
                synchronized(this) {
                    if (!finish(ticket, PaymentOrderOperation.AUTHENTICATING)) return@authenticate
                    authRequest = null
                    when (result) {
                        is PaymentAuthResult.Approved -> if (!safeToSign(preview.binding, true)) {
                            stopBeforeSign(PaymentOrderNotice.EXPIRED)
                        } else if (changeAttempt(PaymentAttemptStage.SIGN_REQUESTED)) {
                            sign(preview, result.grant)
                        }
                        // Cancel and unavailable both mark the attempt as stopped before signing.
                        PaymentAuthResult.Canceled,
                        PaymentAuthResult.Unavailable,
                        -> stopBeforeSign(PaymentOrderNotice.CANCELED)
                    }
                }
            }
        } catch (_: Exception) {
            if (finish(ticket, PaymentOrderOperation.AUTHENTICATING)) {
                authRequest = null
                stopBeforeSign(PaymentOrderNotice.CANCELED)
            }
        }
    }

    @Synchronized
    fun cancelReview() {
        if (closed) return
        // Signing, broadcasting and treasury confirmation cannot be cancelled once started.
        if (operation in setOf(
                PaymentOrderOperation.SIGNING,
                PaymentOrderOperation.BROADCASTING,
                PaymentOrderOperation.CONFIRMING_TREASURY,
            )
        ) return
        // Captured before invalidateOperation resets the operation to IDLE.
        val wasAuthenticating = operation == PaymentOrderOperation.AUTHENTICATING
        invalidateOperation()
        prepared = null
        // Only authentication had committed an attempt. It is marked stopped, while
        // invalidateOperation has already cancelled the authentication request.
        if (wasAuthenticating && ensureSession()) stopBeforeSign(PaymentOrderNotice.CANCELED)
    }

    /**
     * Called from the authentication callback after finish has set the operation to IDLE, so begin
     * can start signing.
     */
    private fun sign(preview: PaymentPreparedFunding, grant: PaymentAuthenticationGrant) {
        if (!safeToSign(preview.binding, true)) {
            prepared = null
            notice = PaymentOrderNotice.RECONCILE_REQUIRED
            return
        }
        val ticket = begin(PaymentOrderOperation.SIGNING)
        try {
            funding.signAndSave(preview, grant) { result ->
                synchronized(this) {
                    if (!finish(ticket, PaymentOrderOperation.SIGNING)) return@signAndSave
                    prepared = null
                    when (result) {
                        is OrderPortResult.Success -> {
                            val attempt = record?.lastAttempt
                            // The journal entry must match the preview stored in the last attempt;
                            // anything else blocks with CONFLICT.
                            if (result.value.binding != attempt?.preview) {
                                fail(PaymentOrderNotice.CONFLICT)
                            } else if (changeAttempt(PaymentAttemptStage.JOURNALED)) {
                                // With less than 15 seconds left, the attempt stays JOURNALED and
                                // RECONCILE_REQUIRED is reported instead of broadcasting.
                                if (!withinWindow(result.value.binding)) {
                                    notice = PaymentOrderNotice.RECONCILE_REQUIRED
                                } else if (changeAttempt(PaymentAttemptStage.BROADCAST_REQUESTED)) {
                                    // Rechecked after the BROADCAST_REQUESTED write, because that
                                    // store call takes time.
                                    if (withinWindow(result.value.binding) && ensureSession()) {
                                        broadcast(result.value)
                                    } else {
                                        notice = PaymentOrderNotice.RECONCILE_REQUIRED
                                    }
                                }
                            }
                        }
                        is OrderPortResult.Failure -> notice = PaymentOrderNotice.SIGNING_UNKNOWN
                    }
                }
            }
        } catch (_: Exception) {
            if (finish(ticket, PaymentOrderOperation.SIGNING)) {
                prepared = null
                notice = PaymentOrderNotice.SIGNING_UNKNOWN
            }
        }
    }

    private fun broadcast(entry: PaymentSignedJournalEntry) {
        val ticket = begin(PaymentOrderOperation.BROADCASTING)
        try {
            funding.broadcastSaved(entry) { result ->
                synchronized(this) {
                    if (!finish(ticket, PaymentOrderOperation.BROADCASTING)) return@broadcastSaved
                    when (result) {
                        // Only PENDING advances the attempt to SUBMITTED. Every other outcome
                        // leaves it BROADCAST_REQUESTED with NETWORK_UNKNOWN.
                        PaymentBroadcastOutcome.PENDING -> {
                            if (changeAttempt(PaymentAttemptStage.SUBMITTED)) {
                                notice = PaymentOrderNotice.RECONCILE_REQUIRED
                            }
                        }
                        else -> notice = PaymentOrderNotice.NETWORK_UNKNOWN
                    }
                }
            }
        } catch (_: Exception) {
            if (finish(ticket, PaymentOrderOperation.BROADCASTING)) notice = PaymentOrderNotice.NETWORK_UNKNOWN
        }
    }

    /**
     * Runs after each accepted read and turns an unfinished attempt into a notice. It never moves
     * money itself.
     */
    private fun reconcileAttempt() {
        val current = record ?: return
        if (current.snapshot.terms.mode == OrderFundingMode.OFFICE_TREASURY) {
            if (current.treasuryAttempt != null) notice = PaymentOrderNotice.RECONCILE_REQUIRED
            return
        }
        val attempt = current.lastAttempt ?: return
        // An attempt stopped before signing cannot have produced a transaction.
        if (attempt.stage == PaymentAttemptStage.STOPPED_BEFORE_SIGN) return
        // A lookup that throws becomes null and falls into the else branch, giving
        // SIGNING_UNKNOWN.
        when (val lookup = runCatching { funding.lookupSigned(attempt.preview.transactionId) }.getOrNull()) {
            is PaymentJournalLookup.Found -> if (lookup.entry.binding != attempt.preview) {
                fail(PaymentOrderNotice.CONFLICT)
            } else {
                notice = PaymentOrderNotice.RECONCILE_REQUIRED
            }
            PaymentJournalLookup.Missing -> notice = PaymentOrderNotice.RECONCILE_REQUIRED
            else -> notice = PaymentOrderNotice.SIGNING_UNKNOWN
        }
    }

    /**
     * Any order failure marks the data as stale. Only UNAUTHORIZED blocks the controller.
     */
    private fun orderFailure(reason: OrderPortFailure) {
        fresh = false
        if (reason == OrderPortFailure.UNAUTHORIZED) {
            // Recorded before fail, so ensureSession and open both refuse this session from now
            // on. Errors from rejectUnauthorized are ignored.
            rejectedSession = session
            session?.let { runCatching { account.rejectUnauthorized(it) } }
            fail(PaymentOrderNotice.SESSION_CHANGED)
        } else {
            notice = PaymentOrderNotice.NETWORK_UNKNOWN
        }
    }

    /**
     * policy.check runs first. Each require then ties the snapshot to the binding and throws on
     * mismatch.
     */
    private fun checkSnapshot(raw: PaymentOrderSnapshot): PaymentOrderSnapshot {
        val snapshot = policy.check(raw)
        val context = requireNotNull(binding)
        require(snapshot.id == context.access.orderId)
        require(snapshot.terms.route == OrderRoute(context.access.providerId, context.access.accountRef, context.access.environment))
        require(snapshot.terms.payer.subjectId == context.subjectId)
        when (snapshot.terms.mode) {
            // Treasury orders must not carry a selected asset.
            OrderFundingMode.OFFICE_TREASURY -> require(context.access.selectedAsset == null)
            OrderFundingMode.CUSTOMER_TRANSFER -> {
                require(context.walletProfileId != null && context.ownerAddress != null)
                require(snapshot.terms.payer.ownerAddress == context.ownerAddress)
                // A null selected asset matches only a funding amount with a null asset id.
                require(snapshot.terms.funding?.amount?.assetId == context.access.selectedAsset)
            }
            // UNKNOWN mode gets no checks beyond the shared ones.
            OrderFundingMode.UNKNOWN -> Unit
        }
        return snapshot
    }

    private fun checkRecord(value: PaymentOrderRecord): PaymentOrderRecord {
        // persist numbers records from 1, so a stored version of 0 or less is invalid.
        require(value.version > 0)
        val snapshot = checkSnapshot(value.snapshot)
        // Both sides are compared after durableBinding, so a treasury record stored without wallet
        // identity still matches a session that has one.
        require(
            durableBinding(value.binding, snapshot.terms.mode) ==
                durableBinding(requireNotNull(binding), snapshot.terms.mode)
        )
        require((value.binding.walletProfileId == null) == (value.binding.ownerAddress == null))
        value.binding.walletProfileId?.let { orderToken(it) }
        value.binding.ownerAddress?.let { canonicalOrderAddress(it) }
        require(value.attempts.size <= 32)
        require(value.attempts.map { it.id }.distinct().size == value.attempts.size)
        // At most one attempt may still be able to move money.
        value.attempts.count { it.stage != PaymentAttemptStage.STOPPED_BEFORE_SIGN }.also {
            require(it <= 1)
        }
        value.attempts.forEach { attempt ->
            orderToken(attempt.id)
            orderToken(attempt.sessionEpoch)
            require(attempt.termsHash == snapshot.terms.quote.termsHash)
            require(previewMatches(attempt.preview, snapshot))
        }
        // Treasury orders may hold a treasury attempt but no funding attempts.
        require(snapshot.terms.mode != OrderFundingMode.OFFICE_TREASURY || value.attempts.isEmpty())
        value.treasuryAttempt?.let {
            require(snapshot.terms.mode == OrderFundingMode.OFFICE_TREASURY)
            orderToken(it.requestId)
            orderToken(it.sessionEpoch)
            require(it.termsHash == snapshot.terms.quote.termsHash)
        }
        return value.copy(snapshot = snapshot).frozen()
    }

    /**
     * Checks run in a fixed order. Invalid data blocks with INVALID_ORDER and changed terms block
     * with CONFLICT. An older revision only sets STALE_RESPONSE, while a same revision with
     * different content, or lost evidence, blocks with CONFLICT. Example: stored revision 4; an
     * incoming 3 is stale, a different 4 conflicts, and 5 is checked for evidence and then
     * persisted.
     */
    private fun acceptSnapshot(raw: PaymentOrderSnapshot): Boolean {
        val snapshot = try {
            checkSnapshot(raw)
        } catch (_: Exception) {
            fail(PaymentOrderNotice.INVALID_ORDER)
            return false
        }
        val old = record
        if (old != null) {
            if (snapshot.terms != old.snapshot.terms) {
                fail(PaymentOrderNotice.CONFLICT)
                return false
            }
            if (snapshot.revision < old.snapshot.revision) {
                notice = PaymentOrderNotice.STALE_RESPONSE
                return false
            }
            if (snapshot.revision == old.snapshot.revision && snapshot != old.snapshot) {
                fail(PaymentOrderNotice.CONFLICT)
                return false
            }
            if (!preservesFinancialEvidence(old.snapshot, snapshot)) {
                fail(PaymentOrderNotice.CONFLICT)
                return false
            }
            // An identical snapshot marks the data fresh without writing to the store.
            if (snapshot == old.snapshot) {
                fresh = true
                notice = PaymentOrderNotice.NONE
                return true
            }
        }
        // A first snapshot creates a record at version 0, which persist writes as version 1.
        val next = old?.copy(snapshot = snapshot) ?: PaymentOrderRecord(
            version = 0L,
            binding = requireNotNull(binding),
            snapshot = snapshot,
            attempts = emptyList(),
        )
        if (!persist(next)) return false
        fresh = true
        notice = PaymentOrderNotice.NONE
        return true
    }

    /**
     * Rejects any snapshot that undoes recorded money facts: a lost treasury reservation, a payout
     * reset or changed after it ended, funding sent back to REQUIRED, or changed confirmed-funding
     * details.
     */
    private fun preservesFinancialEvidence(old: PaymentOrderSnapshot, next: PaymentOrderSnapshot): Boolean {
        if (old.treasury?.state == OrderTreasuryState.RESERVED && next.treasury?.state != OrderTreasuryState.RESERVED) return false
        if (old.payout != OrderPayoutState.NONE && next.payout == OrderPayoutState.NONE) return false
        if (old.payout in setOf(OrderPayoutState.SUCCEEDED, OrderPayoutState.FAILED, OrderPayoutState.CANCELED) &&
            next.payout != old.payout
        ) return false

        old.funding?.let { oldFunding ->
            if (oldFunding.state in setOf(OrderFundingState.OBSERVED, OrderFundingState.CONFIRMED) &&
                next.funding?.state == OrderFundingState.REQUIRED
            ) return false
            if (oldFunding.state == OrderFundingState.CONFIRMED) {
                val newFunding = next.funding
                // Confirmed funding must keep its transaction, receipt and confirmation time, and
                // its confirmation count must not decrease.
                if (newFunding?.state != OrderFundingState.CONFIRMED ||
                    newFunding.transactionId != oldFunding.transactionId ||
                    newFunding.receiptReference != oldFunding.receiptReference ||
                    newFunding.confirmedAtMillis != oldFunding.confirmedAtMillis ||
                    (newFunding.confirmations ?: -1) < (oldFunding.confirmations ?: 0)
                ) return false
            }
        }
        // Every earlier refund must still exist by id with the same leg, amount, network and
        // recipient. A transaction id cannot change once set, and a SUCCEEDED or FAILED status is
        // final.
        for (before in old.refunds) {
            val after = next.refunds.firstOrNull { it.id == before.id } ?: return false
            if (after.leg != before.leg || after.amount != before.amount || after.network != before.network ||
                after.recipient != before.recipient ||
                before.transactionId?.let { it != after.transactionId } == true ||
                before.status in setOf(OrderRefundState.SUCCEEDED, OrderRefundState.FAILED) &&
                after.status != before.status
            ) return false
        }
        return true
    }

    // The clock must be positive and must never run backwards.
    private fun readClock(): Long {
        // Any clock failure blocks with CONFLICT and returns 0, which every caller treats as no
        // valid time.
        val value = runCatching { clock.nowMillis() }.getOrNull()
        if (value == null || value <= 0L || value < lastClockMillis) {
            fail(PaymentOrderNotice.CONFLICT)
            return 0L
        }
        lastClockMillis = value
        return value
    }

    private fun persist(value: PaymentOrderRecord): Boolean {
        if (blocked || !ensureSession()) return false
        val currentVersion = record?.version
        // Guards version + 1 against overflow.
        if (currentVersion == Long.MAX_VALUE) {
            fail(PaymentOrderNotice.STORE_UNCERTAIN)
            return false
        }
        val next = value
            .copy(
                version = (currentVersion ?: 0L) + 1L,
                binding = durableBinding(value.binding, value.snapshot.terms.mode),
            )
            .frozen()
        // The expected version is null for the first write, so the store can refuse a record that
        // already exists.
        val commit = runCatching {
            store.compareAndSet(
                requireNotNull(binding).storageKey(),
                currentVersion,
                next,
            )
        }.getOrNull()
        // Only a durable commit that echoes exactly the record sent counts. Any other result,
        // including an exception, blocks with STORE_UNCERTAIN and leaves record unchanged.
        if (commit is PaymentStoreCommit.Durable && commit.record == next) {
            record = next
            // record is already updated, but a session change detected here still stops the
            // caller.
            return ensureSession()
        }
        fail(PaymentOrderNotice.STORE_UNCERTAIN)
        return false
    }

    // Treasury orders are stored without the wallet identity.
    private fun durableBinding(value: PaymentOrderBinding, mode: OrderFundingMode): PaymentOrderBinding {
        return if (mode == OrderFundingMode.OFFICE_TREASURY) {
            value.copy(walletProfileId = null, ownerAddress = null)
        } else {
            value
        }
    }

    /**
     * Only the last attempt is ever rewritten, and each stage change is committed through persist.
     */
    private fun changeAttempt(stage: PaymentAttemptStage): Boolean {
        val current = record ?: return false
        val attempt = current.lastAttempt ?: return false
        return persist(
            current.copy(
                attempts = current.attempts.dropLast(1) + attempt.copy(stage = stage)
            )
        )
    }

    private fun stopBeforeSign(reason: PaymentOrderNotice) {
        val stage = record?.lastAttempt?.stage
        prepared = null
        // Only an AUTHORIZING attempt can be stopped; any other stage means the record disagrees,
        // so the controller blocks.
        if (stage != PaymentAttemptStage.AUTHORIZING) {
            fail(PaymentOrderNotice.CONFLICT)
            return
        }
        if (changeAttempt(PaymentAttemptStage.STOPPED_BEFORE_SIGN)) notice = reason
    }

    private fun previewMatches(
        preview: FundingPreviewBinding,
        snapshot: PaymentOrderSnapshot,
    ): Boolean {
        return runCatching {
            // An unparsable transaction id or missing funding terms make runCatching return false.
            preview.transactionId.orderTransactionId()
            val requirement = requireNotNull(snapshot.terms.funding)
            snapshot.terms.mode == OrderFundingMode.CUSTOMER_TRANSFER &&
                preview.ownerAddress == snapshot.terms.payer.ownerAddress &&
                preview.recipientAddress == requirement.recipientAddress &&
                preview.network == requirement.network &&
                preview.amount == requirement.amount &&
                preview.tokenContract == requirement.tokenContract &&
                preview.expiresAtMillis > 0L
        }.getOrDefault(false)
    }

    // Signing needs at least 15 seconds left before the order deadline and the preview expiry.
    private fun withinWindow(preview: FundingPreviewBinding): Boolean {
        // Example: deadline 100000, preview expiry 90000. At now 70000 the effective limit is
        // 90000 with 20000 ms left, so this returns true; at now 80000 only 10000 ms remain, so it
        // returns false. Without a record the limit is 0 and the result is always false.
        val now = readClock()
        val effective = minOf(record?.snapshot?.terms?.deadlineMillis ?: 0L, preview.expiresAtMillis)
        return now > 0L && effective > now && effective - now >= 15_000L
    }

    private fun safeToSign(preview: FundingPreviewBinding, allowExistingAttempt: Boolean): Boolean {
        val current = record ?: return false
        if (!ensureSession() || blocked || !fresh || !previewMatches(preview, current.snapshot)) return false
        if (!withinWindow(preview)) return false
        // When an existing attempt is allowed, it must be the last attempt and carry exactly this
        // preview.
        if (allowExistingAttempt && current.lastAttempt?.preview != preview) return false
        val model = presentPaymentOrder(current.snapshot, readClock(), false)
        // A new preview is refused while the record holds a risk attempt.
        return model.canPrepareFunding && (allowExistingAttempt || !current.hasRiskAttempt)
    }

    private fun hasAttempt(): Boolean {
        return record?.run { hasRiskAttempt || treasuryAttempt != null } == true
    }

    private fun canAct(): Boolean {
        return !closed && !blocked && fresh && operation == PaymentOrderOperation.IDLE && ensureSession()
    }

    /**
     * Each begin clears the notice and hands out a new ticket.
     */
    private fun begin(next: PaymentOrderOperation): Long {
        operation = next
        notice = PaymentOrderNotice.NONE
        epoch += 1
        return epoch
    }

    private fun finish(ticket: Long, expected: PaymentOrderOperation): Boolean {
        // Closed controllers, stale tickets and mismatched operations are ignored, so only one
        // callback per operation can finish it.
        if (closed || ticket != epoch || operation != expected) return false
        // A changed session has already gone through fail, which reset the operation, so the
        // callback is dropped.
        if (!ensureSession()) return false
        operation = PaymentOrderOperation.IDLE
        // The bump makes the ticket single-use, so a callback fired twice cannot finish twice.
        epoch += 1
        return true
    }

    /**
     * Compares the bound session with account.current on every call. A mismatch, including an
     * account error read as null, blocks with SESSION_CHANGED.
     */
    private fun ensureSession(): Boolean {
        val expected = session
        if (expected == null || expected == rejectedSession || closed) return false
        val current = runCatching { account.current() }.getOrNull()
        if (current != expected) {
            fail(PaymentOrderNotice.SESSION_CHANGED)
            return false
        }
        return true
    }

    /**
     * Blocking also drops freshness and the preview and invalidates the current operation, so no
     * pending callback can act.
     */
    private fun fail(reason: PaymentOrderNotice) {
        blocked = true
        fresh = false
        prepared = null
        notice = reason
        invalidateOperation()
    }

    /**
     * State is reset before the cancel call, and errors from cancel are ignored.
     */
    private fun invalidateOperation() {
        epoch += 1
        val request = authRequest
        authRequest = null
        operation = if (closed) PaymentOrderOperation.CLOSED else PaymentOrderOperation.IDLE
        if (request != null) runCatching { authentication.cancel(request) }
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        blocked = true
        fresh = false
        prepared = null
        invalidateOperation()
    }
}
