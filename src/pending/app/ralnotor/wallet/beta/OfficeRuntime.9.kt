package app.ralnotor.wallet.beta

import java.io.Closeable
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class OfficeRuntime internal constructor(
    private val account: OfficeAccount,
    private val api: OfficeApi,
    private val store: OfficeStore,
    private val monotonic: () -> Long,
    private val worker: ScheduledExecutorService,
    private val changed: () -> Unit
) : Closeable {
    private var closed = false
    private var visible = false
    private var generation = 0L
    private var serverReadAfter = 0L
    private var readAfter = 0L
    private var backoff = 3000L
    private var busy = false
    private var automaticReads = 0
    private var currentId: String? = null
    private var intent: OfficeIntent? = null
    private var records: List<OfficeIntent>? = null
    private var message: String? = null
    private var consent: OfficeConsentTicket? = null
    private var acceptSaved: OfficeAcceptIntent? = null
    private var qrEntry: OfficeQrEntry? = null
    private var inventory: OfficeNextOrderInventory? = null
    private var nextReceipt: OfficeNextOrderReceipt? = null
    private var pendingAction: PendingAction? = null
    private var external: ExternalWindow? = null
    private var diditBrowserPending: OfficeDiditBrowserTicket? = null
    private var cancellation: OfficeCancellation? = null
    private var financialFresh = false
    private var financialObserved = 0L
    private var poll: ScheduledFuture<*>? = null
    private var pollOwner: Any? = null
    private val blockedAcceptOrders = mutableSetOf<String>()

    private var operationReadFailed = false

    private class RecoveryPoll(val lease: OfficeLease, val generation: Long, val intent: OfficeIntent)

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
        /**
         * The pending state is stored before the network call. A failed replace means the stored
         * row is no longer saved, so the call never starts.
         */
        val pending = saved.updated(pending = true)
        synchronized(this) { check(active(gen, lease)); check(store.replace(saved, pending)); intent = pending; changed() }
        cancel.check()
        /**
         * The call runs outside the lock. The result is kept only if the generation and lease are
         * still active afterwards.
         */
        val pair = api.call(path, lease.bearer(), responseKind, cancel, body, requestKind)
        synchronized(this) {
            if (active(gen, lease)) {
                // This runs before record(), so anything it throws stops the result from being
                // stored.
                base?.snapshot?.let { OfficeProtocol.resultSuccessor(it, pair.first) }
                record(pending, pair.first, pair.second, gen, lease)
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

    private fun recoverSaved(localId: String, automatic: Boolean) {
        // The read is refused before the deadline, while busy, hidden or closed, or while an
        // external window is open.
        if (monotonic() < readDeadline() || busy || !visible || closed || external != null) return
        // A manual read resets the automatic-read count that officeAutomaticRecovery limits.
        if (!automatic) automaticReads = 0
        operationReadFailed = false; pendingAction = null; consent = null; financialFresh = false; nextReceipt = null
        qrEntry = null
        launch { lease, cancel, gen -> readSaved(localId, lease, cancel, gen) }
    }

    private fun readSaved(localId: String, lease: OfficeLease, cancel: OfficeCancellation, gen: Long) {
        val row = requireNotNull(store.read(localId))
        // A saved row may only be read with the lease of its own subject and environment.
        require(row.subject == lease.identity.subjectId && row.environment == lease.identity.environment)
        val chain = latest(store.list(row.subject, row.environment))
            .first { it.family == row.family && it.organization == row.organization && it.rootKey == row.rootKey }
        synchronized(this) {
            if (!active(gen, lease)) return
            currentId = chain.localId; intent = chain; acceptSaved = store.acceptFor(chain)
            message = "Reading the original saved operation…"; changed()
        }
        // Resolve chains are recovered by requestKey; the other families use rootKey.
        val recoveryRoot = if (chain.family == "resolve") chain.requestKey else chain.rootKey
        val pathRoot = if (chain.family == "resolve") OfficeApi.recovery(chain.organization, recoveryRoot) else OfficeApi.recovery(chain.organization, chain.rootKey)
        val recoveryPath = if (chain.family == "resolve") "/resolutions/recovery$pathRoot" else "/recovery$pathRoot"
        val responseKind = if (chain.family == "resolve") "ResolveOperationSnapshot" else "OrderRecoveryResult"
        // The callback records when the provider response was received.
        var protectedReadCompletedAt: Long? = null
        val pair = api.call(
            recoveryPath,
            lease.bearer(),
            responseKind,
            cancel
        ) { protectedReadCompletedAt = monotonic() }
        // requireNotNull throws if the call returned without running the completion callback.
        synchronized(this) { if (active(gen, lease)) record(chain, pair.first, pair.second, gen, lease, requireNotNull(protectedReadCompletedAt)) }
    }

    private fun record(saved: OfficeIntent, snapshot: OObject, retry: Long?, gen: Long, lease: OfficeLease, recoveredAt: Long? = null) {
        // The accept record checks the snapshot before anything is written.
        val accept = store.acceptFor(saved); accept?.checkSnapshot(snapshot)
        OfficeStoredValidation.snapshot(saved, snapshot)
        val orderId = if (saved.family == "resolve") null else OfficeProtocol.payload(snapshot).string("id")
        val updated = saved.updated(snapshot, orderId)
        check(store.replace(saved, updated))
        val refreshedInventory = captureInventory(lease)
        // This check runs after the store write. A mismatched inventory or an inactive lease
        // throws here, before the in-memory state changes.
        check(refreshedInventory.sameCurrent(updated) && active(gen, lease))
        consent = null; acceptSaved = accept
        financialFresh = true; financialObserved = monotonic()
        inventory = refreshedInventory
        // A next-order receipt exists only when the result came from a recovery read.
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
        // A terminal result stops polling and resets the backoff.
        if (!terminal(updated)) schedule(gen, lease) else backoff = 3000L
        changed()
    }

    private fun delayRead(serverMs: Long) {
        // Both deadlines keep a 3-second floor; the backoff doubles up to 5 minutes.
        val proposedResolve = maxOf(3_000L, serverMs)
        // If adding the delay to the current time would overflow, the deadline is clamped to
        // Long.MAX_VALUE, so no further read is allowed.
        serverReadAfter = if (Long.MAX_VALUE - monotonic() < proposedResolve) {
            Long.MAX_VALUE
        } else {
            monotonic() + proposedResolve
        }
        // The server hint can push this deadline past the backoff but never below it. With a
        // backoff of 3000 and a hint of 10000, the next recovery waits 10000 ms and the backoff
        // becomes 6000.
        val appliedBackoff = maxOf(backoff, serverMs)
        val proposedRecovery = maxOf(3_000L, appliedBackoff)
        readAfter = if (Long.MAX_VALUE - monotonic() < proposedRecovery) {
            Long.MAX_VALUE
        } else {
            monotonic() + proposedRecovery
        }
        // The doubling happens after the current value is used: 3000, 6000, 12000, … 192000, then
        // it is capped at 300000.
        backoff = minOf(300_000L, backoff * 2)
    }

    private fun cancelPoll() { pollOwner = null; poll?.cancel(false); poll = null }

    private fun recoveryPoll(lease: OfficeLease, gen: Long): RecoveryPoll? {
        val current = intent ?: return null
        val recovery = RecoveryPoll(lease, gen, current)
        return if (recoveryCurrent(recovery)) recovery else null
    }

    private fun recoveryCurrent(owner: RecoveryPoll): Boolean {
        // The intent is compared by identity, so any replacement of intent, even an equal one,
        // makes this poll stale.
        return active(owner.generation, owner.lease) &&
            currentId == owner.intent.localId && intent === owner.intent &&
            owner.intent.subject == owner.lease.identity.subjectId &&
            owner.intent.environment == owner.lease.identity.environment &&
            !terminal(owner.intent)
    }

    private fun restoreRecovery(owner: RecoveryPoll?) {
        if (owner != null && !busy && cancellation == null && external == null && diditBrowserPending == null &&
            poll == null && recoveryCurrent(owner)
        ) {
            schedule(owner.generation, owner.lease)
        }
    }

    private fun schedule(gen: Long, lease: OfficeLease) {
        cancelPoll()
        val recovery = recoveryPoll(lease, gen) ?: return
        if (external != null || diditBrowserPending != null || operationReadFailed ||
            !officeAutomaticRecovery(recovery.intent, automaticReads)
        ) return
        // A fresh token marks which scheduled task is current. cancel(false) does not stop a task
        // that is already running, so a stale task finds another owner and does nothing.
        val owner = Any(); pollOwner = owner
        poll = worker.schedule(Runnable {
            synchronized(this) {
                if (pollOwner === owner) {
                    // The poll fields are cleared before recovering, so a later schedule() starts
                    // from an empty slot.
                    pollOwner = null; poll = null
                    if (!busy && external == null && diditBrowserPending == null && recoveryCurrent(recovery)) {
                        // The counter is raised before the read, and passing automatic = true
                        // keeps recoverSaved from resetting it.
                        automaticReads++; recoverSaved(recovery.intent.localId, true)
                    }
                }
            }
        }, maxOf(3_000L, readAfter - monotonic()), TimeUnit.MILLISECONDS)
    }

    private fun terminal(item: OfficeIntent): Boolean {
        val value = item.snapshot ?: return false
        if (item.family == "resolve") return value.string("status") in setOf("resolved", "rejected", "expired")
        if (value.string("kind") == "preparation") return value.obj("preparation").string("status") == "quote_rejected"
        val order = value.obj("order")
        // An order counts as accepted through a matching local accept record or a non-null
        // acceptedAt.
        val accepted = acceptSaved?.orderId == order.string("id") || order["acceptedAt"] !is ONull
        if (!accepted) {
            // An absent quoteUpdate counts as settled.
            return !order.obj("review").bool("required") &&
                order.nullableObject("quoteUpdate")?.string("state") !in setOf("in_progress", "unresolved")
        }
        val reservation = order.obj("treasury").nullableObject("reservation")
        // An accepted order is terminal only when the reservation, the payout and every refund are
        // settled. An empty refund list passes.
        return !order.obj("review").bool("required") && reservation?.string("status") in setOf("charged", "released") &&
            order.nullableObject("payout")?.string("status") in setOf("succeeded", "failed", "canceled") &&
            objects(order, "refunds").all { it.string("status") in setOf("succeeded", "failed") }
    }

    @Synchronized fun newQr() {
        if (busy || !visible || account.current() == null) return
        val value = intent ?: return
        if (value.family == "resolve" && value.snapshot?.string("status") == "unresolved") {
            continueResolution(value); return
        }
        // A new QR needs a terminal operation that is not blocked and has no accept record.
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
        // The read deadline and backoff are cleared so the new entry is not delayed.
        readAfter = 0L; backoff = 3000L; changed()
        refreshNewQrAccess()
    }

    private fun continueResolution(expected: OfficeIntent) {
        operationReadFailed = false; val ready = serverReadAfter
        // The launch waits until the server deadline, or starts at once if it has already passed.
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
                // deferResolution must leave no current intent.
                check(intent == null)
            }
        }
    }

}
