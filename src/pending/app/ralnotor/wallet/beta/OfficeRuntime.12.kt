package app.ralnotor.wallet.beta

import java.io.Closeable
import java.util.UUID
import java.util.concurrent.ScheduledFuture

// This file holds one part of OfficeRuntime: the Didit identity-check flow, from
// discovery and reading through the browser hand-off and the profile refresh that follows.
// Members used here but declared in other parts of the class:
//   invalidate, active, launch, recoveryPoll, restoreRecovery, diditGuard,
//   finishKycAction, clearFinancialForDidit, diditWork, loadProfilePaymentContext, ExternalWindow
class OfficeRuntime internal constructor(
    private val account: OfficeAccount,
    private val store: OfficeStore,
    private val monotonic: () -> Long,
    private val changed: () -> Unit,
    private val diditScopeSource: (OfficeLease) -> Pair<String, String>?,
    private val diditApi: OfficeDiditApi? = null,
    private val profileApi: OfficeProfileApi? = null,
    private val diditState: OfficeDiditState,
    private val profileState: OfficeProfileState? = null,
) : Closeable {
    private var selected: OObject? = null
    private var external: ExternalWindow? = null
    private var busy = false
    private var diditBrowserPending: OfficeDiditBrowserTicket? = null
    private var diditRecovery: RecoveryPoll? = null
    private var profileRefreshPending = false
    private var kycAction: KycAction? = null
    private var visible = false
    private var closed = false
    private var generation = 0L
    private var poll: ScheduledFuture<*>? = null
    private var intent: OfficeIntent? = null
    private var diditDiscoveryPending = false
    private var profileContextPending = false
    private var kycProfileRefreshKey: String? = null

    /**
     * Parks a KYC request that could not go ahead yet, tied to the lease, generation and account
     * that were current when it was made.
     */
    private class KycAction(
        val lease: OfficeLease,
        val generation: Long,
        val accountId: String,
        val onContinue: () -> Unit,
    )

    /**
     * Ties a recovery poll to the lease, generation and intent it was started for, so a later
     * launch can tell whether that intent is still current.
     */
    private class RecoveryPoll(
        val lease: OfficeLease,
        val generation: Long,
        val intent: OfficeIntent,
    )

    @Synchronized
    fun discoverDidit() {
        if (busy || external != null || !visible || closed) return
        val lease = account.current() ?: return
        /**
         * Captures the generation now, so the completion callback can ignore results from a run
         * that has since been superseded.
         */
        val guard = generation
        diditDiscoveryPending = false
        /**
         * An imported profile, a lease with no Didit scope, or an invalid projection means there
         * is nothing to discover, so any queued KYC action is dropped and no request is made.
         */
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
            // The discovery call runs outside the lock. check() throws rather than apply a result
            // from a run that is no longer active.
            val original = synchronized(this@OfficeRuntime) {
                check(work.active())
                diditState.discover(work, discovered)
                changed()
                // Contexts that already have a stored attempt get their claim restored. If the
                // server also reports an attempt, its request id is bound as the stored attempt's
                // original.
                for (context in discovered.value.contexts) {
                    val prior = store.diditAttempt(context.owner) ?: continue
                    diditState.restoreClaim(work, context.owner)
                    context.attempt?.let { store.bindDiditOriginal(prior, it.requestId) }
                }
                profileState?.selected(work.lease)?.string("organizationId")
                    ?.let { diditState.select(work, it) }
                // Computed under the lock but read after it, so the follow-up read happens outside
                // the lock.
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
                // The refresh below runs at most once per original request id. That stops a stale
                // or unapproved profile from re-triggering the same refresh on every discovery.
                if (active(guard, lease)) {
                    finishKycAction(lease, guard)
                    val discoveryGuard = diditGuard(lease)
                    val original = diditState.original(discoveryGuard)
                    val approved = diditState.approvedUntil(discoveryGuard) != null
                    val rawProfile = profileState?.view(lease)?.profile
                    val refreshKey = original?.second
                    // A missing kycStatus counts as "none", so only a profile not yet marked
                    // approved is refreshed.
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

    @Synchronized
    fun selectDidit(organization: String) {
        if (busy) return
        val lease = account.current() ?: return
        // Re-reads only when the selection actually changed. Financial data from the previous
        // organization is cleared first.
        if (diditState.select(diditGuard(lease), organization)) {
            clearFinancialForDidit()
            changed()
            readDidit()
        }
    }

    /**
     * Prefers the original already in state, otherwise falls back to the stored attempt for the
     * read owner. For example, a stored attempt with originalRequest null yields its request.
     */
    private fun diditOriginal(work: OfficeDiditGuard): Pair<OfficeDiditOwner, String>? =
        diditState.original(work) ?: run {
            val owner = diditState.readOwner(work) ?: return null
            val original = store.diditAttempt(owner) ?: return null
            diditState.restoreClaim(work, owner)
            owner to (original.originalRequest ?: original.request)
        }

    @Synchronized
    fun readDidit() {
        val lease = account.current() ?: return
        // With no known original there is nothing to read, so this discovers instead.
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
        }, invalidateFinancial = false)
    }

    @Synchronized
    fun reviewDiditCreate(onContinue: () -> Unit = {}) {
        if (busy || external != null || !visible || closed) return
        val lease = account.current() ?: return
        if (OfficeImportedProfileV2.isProfile(profileState?.view(lease)?.profile)) return
        val account = profileState?.view(lease)?.account?.string("accountId") ?: return
        val work = diditGuard(lease)
        val existing = diditState.view(work)
        // An attempt that can already be opened skips the consent review entirely.
        if (existing?.canOpen == true) {
            onContinue()
            return
        }
        // When creation is not yet allowed, the action is parked and the profile is refreshed.
        // readPaymentAccounts drops it again on failure or when no payment account applies.
        if (existing?.canCreate != true) {
            kycAction = KycAction(lease, generation, account, onContinue)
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

    @Synchronized
    fun confirmDiditCreate(ticket: OfficeDiditConsent) {
        if (busy || external != null || !visible || closed) return
        val lease = account.current() ?: return
        val work = diditGuard(lease)
        // A failing claimCreate is treated like a missing claim, and the call silently does
        // nothing. Each claim gets a fresh random id.
        val claimed = runCatching {
            val claim = UUID.randomUUID().toString()
            diditState.claimCreate(work, ticket, claim)
        }.getOrNull() ?: return
        diditWork({ live, cancel ->
            synchronized(this@OfficeRuntime) {
                // The work must still run under the exact lease and generation the claim was made
                // for.
                check(live.active() && live.lease === claimed.guard.lease &&
                    live.generation == claimed.guard.generation)
            }
            val durable = OfficeDiditLocalAttempt(
                owner = claimed.owner,
                configuration = claimed.configuration,
                request = claimed.request,
            )
            // The attempt is stored and claimed before start is called, so the attempt exists in
            // the store even before a request id comes back.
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
                // Start is authorized only if the claim's lease and generation are still live at
                // that moment.
                diditState.authorizeStart(claimed)
            } }
            synchronized(this@OfficeRuntime) {
                check(live.active())
                // Links the stored attempt to the server's request id, which diditOriginal later
                // uses for reads.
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

    @Synchronized
    fun prepareDiditBrowser(deliver: (OfficeDiditBrowserTicket) -> Unit) {
        if (busy || external != null) return
        val lease = account.current() ?: return
        // beginOpen returns null when nothing can be opened. Otherwise a fresh read decides
        // whether a ticket is delivered.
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

    @Synchronized
    fun launchDidit(ticket: OfficeDiditBrowserTicket, launch: (String) -> Unit): Boolean {
        if (diditBrowserPending !== ticket) return false
        var owner = diditRecovery
        // The launch callback first invalidates. It re-arms the recovery poll only if the intent
        // it belonged to is still current, using the generation as it stands after invalidate().
        val opened = diditState.launch(ticket) {
            invalidate()
            val matching = owner?.takeIf { intent === it.intent }
            owner = matching?.let { recoveryPoll(it.lease, generation) }
            launch(it)
        }
        // The pending state is cleared only if it still refers to this ticket after launching.
        if (diditBrowserPending === ticket) {
            diditBrowserPending = null
            diditRecovery = null
            busy = false
        }
        changed()
        // Hands recovery back when the browser did not open.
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

    @Synchronized
    fun readPaymentAccounts() {
        val lease = account.current()
        // Leases with a device key never read payment accounts.
        if (lease?.deviceKey == true) return
        profileContextPending = false
        profileRefreshPending = false
        diditDiscoveryPending = false
        val api = profileApi ?: return
        val state = profileState ?: return
        launch { work, cancel, _ ->
            val snapshot = synchronized(this@OfficeRuntime) {
                check(visible)
                check(state.begin(work.lease))
                check(work.active())
                api.read(work.lease, cancel)
            }
            synchronized(this@OfficeRuntime) {
                val success = snapshot as? ApiResult.Success
                val accepted = success != null && synchronized(this@OfficeRuntime) {
                    work.active() && state.accept(work, success.value)
                }
                changed()
                if (accepted) {
                    val view = state.view(work.lease)
                    val imported = OfficeImportedProfileV2.isProfile(view?.profile)
                    val pendingKyc = !imported && diditState.approvedUntil(diditGuard(work.lease)) == null &&
                        view?.kycStatus != "approved" && view?.kycStatus != "rejected"
                    // With a payment account, discovery continues only when it was requested and
                    // KYC is neither settled in Didit state nor approved or rejected in the
                    // profile. Without one, pending discovery and the queued action are dropped
                    // for the scope's own organization.
                    view?.paymentAccountId?.let { _ ->
                        if (diditDiscoveryPending && pendingKyc) {
                            discoverDidit()
                        }
                    } ?: run {
                        if (diditScopeSource(work.lease)?.first == work.lease.organizationId) {
                            diditDiscoveryPending = false
                            kycAction = null
                        }
                    }
                } else kycAction = null
            }
        }
    }

}
