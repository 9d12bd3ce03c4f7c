package app.ralnotor.wallet.beta

import java.io.Closeable
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture

internal class OfficeRuntime(
    private val account: OfficeAccount,
    private val api: OfficeApi,
    private val store: OfficeStore,
    private val monotonic: () -> Long,
    private val changed: () -> Unit,
    private val diditLabelsSource: (OfficeLease) -> Map<String, String>,
    private val diditScopeSource: (OfficeLease) -> Pair<String, String>?,
    private val diditApi: OfficeDiditApi?,
    private val diditPolicy: OfficeDiditPolicy,
    private val profileState: OfficeProfileState?,
    private val worker: ScheduledExecutorService,
) : Closeable {
    private var generation = 0L
    private var busy = false
    private var closed = false
    private var context: OObject? = null
    private var contextObserved = 0L
    private var selected: OObject? = null
    private var qrEntry: OfficeQrEntry? = null
    private var intent: OfficeIntent? = null
    private var nextReceipt: OfficeNextOrderReceipt? = null
    private var inventory: OfficeNextOrderInventory? = null
    private var records: List<OfficeIntent> = emptyList()
    private var acceptSaved: OfficeAcceptIntent? = null
    private var consent: OfficeConsentTicket? = null
    private var currentId: String? = null
    private var financialFresh = false
    private var message: String? = null
    private var poll: ScheduledFuture<*>? = null
    private var operationReadFailed = false
    private var scannerRead: ScannerRead? = null
    private val diditState: OfficeDiditState
    private var diditDisplay: OfficeDiditView? = null
    private var diditDisplayLease: OfficeLease? = null
    private var diditDisplayAccount: String? = null
    private var diditBrowserPending: OfficeDiditBrowserTicket? = null
    private var kycAction: KycAction? = null
    private val blockedAcceptOrders: MutableSet<String> = mutableSetOf()

    private var diditRecovery: RecoveryPoll? = null
    private var cancellation: OfficeCancellation? = null
    private var external: ExternalWindow? = null
    private var visible = false

    @Synchronized
    fun confirmAccept(ticket: OfficeConsentTicket) {
        if (busy || !validConsent(ticket) || acceptSaved != null || ticket.order.string("id") in blockedAcceptOrders) return
        consent = null
        // The order id is blocked before the worker starts, so a second confirm for the same order
        // returns at the guard above even if this attempt later fails.
        blockedAcceptOrders += ticket.order.string("id")
        launch { lease, cancel, gen ->
            val base = ticket.base
            val saved = synchronized(this) {
                // The ticket must belong to this exact lease and generation; a consent from an
                // earlier generation fails here.
                check(active(gen, lease) && lease === ticket.lease && generation == ticket.generation)
                val confirmed = financialOrder(base, lease).second
                // At most one accept intent may exist per base; a duplicate throws instead of
                // overwriting the stored one.
                require(store.acceptFor(base) == null)
                OfficeAcceptIntent.create(base, lease.identity, confirmed).also {
                    // The intent is persisted before it is claimed, so a crash between the two
                    // steps leaves a saved but unclaimed accept.
                    store.insertAccept(base, it, acceptAuthority(base, lease))
                    acceptSaved = it
                    message = "Payment confirmation saved. Result is not yet confirmed."
                    changed()
                }
            }
            // The second lock re-checks the lease and order, because both can change while the
            // first lock is released.
            val claimed = synchronized(this) {
                check(active(gen, lease))
                financialOrder(base, lease)
                check(store.claimAccept(saved))
                saved.claimed().also { acceptSaved = it; changed() }
            }
            // The callback re-verifies, under the lock, that the stored row still has the base's
            // version and snapshot and that the local accept is claimed with the same data; any
            // mismatch throws.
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
            // A result that arrives after the generation or lease changed is dropped, not
            // recorded.
            synchronized(this) { if (active(gen, lease)) {
                record(base, result.first, result.second, gen, lease)
            } }
        }
    }

    // Without source labels, labels come from the current lease's context if it was observed less than 30 s ago.
    private fun diditLabels(lease: OfficeLease): Map<String, String> {
        val external = diditLabelsSource(lease)
        if (external.isNotEmpty()) return external
        val cached = runCatching {
            val offered = requireNotNull(context)
            require(account.current() === lease)
            // A negative difference is rejected as well as an old one.
            require(monotonic() - contextObserved in 0L until 30_000L)
            val spenders = objects(offered, "choices")
            // One choice for another subject or environment discards the whole cache, not just
            // that choice.
            require(spenders.all {
                it.obj("spender").string("subjectId") == lease.identity.subjectId &&
                    it.obj("provider").string("environment") == lease.identity.environment
            })
            spenders.groupBy { it.obj("spender").string("organizationRef") }.mapNotNull { (ref, group) ->
                val names = group.map { it.string("organizationLabel") }.distinct()
                // A ref is kept only if it parses as a UUID and all its choices share one
                // non-blank label of at most 320 characters; labels "A" and "B" under one ref drop
                // that ref.
                if (runCatching { OfficeDiditProtocol.uuid(ref) }.isFailure || names.size != 1 || names[0].isBlank() || names[0].length > 320) null else ref to names[0]
            }.toMap()
        }.getOrDefault(emptyMap())
        return cached
    }

    private fun diditGuard(lease: OfficeLease, generation: Long = this.generation): OfficeDiditGuard {
        // The scope is captured once here; the guard's active check reads it again, so a later
        // scope change deactivates the guard.
        val scope = diditScopeSource(lease)
        return OfficeDiditGuard(
            lease, generation,
            { diditPolicy.enabled && diditApi != null && active(generation, lease) && external == null && lease.projectionValid && scope != null && diditScopeSource(lease) == scope },
            { diditLabels(lease) }, monotonic, scope?.first, scope?.second,
        )
    }

    private fun diditView(lease: OfficeLease?): OfficeDiditView? {
        // The state is bound even for a null lease, before the early returns.
        diditState.bind(lease)
        if (lease == null || diditApi == null) return null
        if (OfficeImportedProfileV2.isProfile(profileState?.view(lease)?.profile)) return null
        val account = profileState?.view(lease)?.account?.string("accountId")
        diditState.view(diditGuard(lease))?.let {
            diditDisplay = OfficeDiditView(
                it.choices, it.selected, it.label, it.state,
                false, false, null, it.hasAttempt,
            )
            diditDisplayLease = lease
            diditDisplayAccount = account
            return it
        }
        // Falls back to the last shown view of the same lease and account.
        return diditDisplay.takeIf { diditDisplayLease === lease && diditDisplayAccount == account }
    }

    private fun finishKycAction(lease: OfficeLease, gen: Long) {
        val waiting = kycAction ?: return
        // The pending action is cleared first, so a stale action is discarded rather than kept for
        // later.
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
        // The worker touches state only if the generation still equals this owner and this
        // cancellation is still current.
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
                    // A read failure is flagged only when an operation is current.
                    operationReadFailed = currentId != null
                    scannerRead = null
                    diditState.invalidate(true); profileState?.invalidateKyc()
                    // A 401 rejects the lease and drops every state tied to it.
                    if (error is OfficeDiditFailure && error.status == 401) {
                        this.account.reject(lease); invalidate()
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
                    // A ticket produced after the guard went inactive is discarded.
                    ticket = ticket.takeIf { guard.active() }
                    diditBrowserPending = ticket
                    diditRecovery = ticket?.let { pollOwner }
                    busy = ticket != null
                    changed()
                    // A pending browser ticket keeps the runtime busy; recovery polling resumes only without one.
                    if (ticket == null) restoreRecovery(pollOwner)
                    delivered = ticket
                } }
                // This runs outside the lock on every path, with null when the work failed or was
                // superseded.
                deliver(delivered)
            }
        }
    }

    private class RecoveryPoll(val lease: OfficeLease, val generation: Long, val intent: OfficeIntent)

    private class KycAction(val lease: OfficeLease, val generation: Long, val accountId: String, val onContinue: () -> Unit)

}
