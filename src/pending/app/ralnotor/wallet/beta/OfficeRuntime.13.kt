package app.ralnotor.wallet.beta

import java.io.Closeable
import java.time.Instant

// This file shows part 13 of 14 of the OfficeRuntime class. This part holds the
// payment-account reading, profile and order-history loading, profile saving and
// payment customer registration steps. The members below are declared in other parts
// and are used here:
//   private fun active(gen: Long, lease: OfficeLease): Boolean
//   private fun launch(l: Long, function: (OfficeLease, OfficeCancellation, Long) -> Unit), where l has a default
//   private fun failPendingAction()
//   private fun captureInventory(lease: OfficeLease): OfficeNextOrderInventory?
//   @Synchronized fun refreshProfile()
//   @Synchronized fun readPaymentAccounts()
//   private fun registerPaymentCustomerStep(runtime: OfficeRuntime, api: OfficeProfileApi, state: OfficeProfileState, lease: OfficeLease, cancel: OfficeCancellation, l: Long)
//   private fun latest(all: List<OfficeIntent>): List<OfficeIntent>
//   private class ExternalWindow
//   private class KycAction
//   private class PendingAction
//   private class ScannerRead
class OfficeRuntime(
    private val account: OfficeAccount,
    private val api: OfficeApi,
    private val store: OfficeStore,
    private val now: () -> Instant,
    private val monotonic: () -> Long,
    private val changed: () -> Unit,
    private val paymentAuthority: OfficePaymentAuthority,
    private val diditScopeSource: (OfficeLease) -> Pair<String, String>?,
    private val diditPolicy: OfficeDiditPolicy,
    private val profileApi: OfficeProfileApi? = null,
    private val profileState: OfficeProfileState? = null,
    private val diditState: OfficeDiditState,
) : Closeable {
    private var busy = false
    private var closed = false
    private var consent: OfficeConsentTicket? = null
    private var context: OObject? = null
    private var contextObserved = 0L
    private var diditDiscoveryPending = false
    private var diditDisplay: OfficeDiditView? = null
    private var external: ExternalWindow? = null
    private var financialFresh = false
    private var intent: OfficeIntent? = null
    private var inventory: OfficeNextOrderInventory? = null
    private var kycAction: KycAction? = null
    private var kycProfileRefreshKey: String? = null
    private var pendingAccountSelection: String? = null
    private var pendingAction: PendingAction? = null
    private var profileContextPending = false
    private var remoteOrder: OObject? = null
    private var scannerRead: ScannerRead? = null
    private var selected: OObject? = null
    private var visible = false
    private var records: List<OfficeIntent> = emptyList()

    /**
     * Each network call runs outside the lock. Every write after one re-checks active(seal, lease)
     * under the lock, so a superseded or closed run never installs stale accounts or profiles.
     */
    private fun loadPaymentAccounts(runtime: OfficeRuntime, api: OfficeProfileApi, state: OfficeProfileState, lease: OfficeLease, scope: OfficeCancellation, seal: Long) {
        // Names the step that failed, for the reported problem.
        var stage = "session"
        try {
            synchronized(runtime) {
                check(runtime.active(seal, lease))
                state.loading(lease)
                runtime.changed()
            }
            runtime.account.refresh(lease, scope)
            stage = "accounts"
            val accounts = api.accounts(lease, scope)
            val selectedAfterRefresh = synchronized(runtime) {
                check(runtime.active(seal, lease))
                state.accounts(lease, accounts)
                // Set before captureInventory, so a missing inventory is reported as
                // "invalid_response" at stage "local_history". An OfficeStorageUncertain there
                // becomes "local_state_unavailable" instead.
                stage = "local_history"
                val inventory = runtime.captureInventory(lease)
                runtime.inventory = inventory
                runtime.records = runtime.latest(requireNotNull(inventory).rows)
                // A selection requested before its account was listed is used once, then cleared.
                // It takes precedence over the stored selection.
                val pending = runtime.pendingAccountSelection
                runtime.pendingAccountSelection = null
                if (pending != null) state.select(lease, pending) else state.restoreSelection(lease, runtime.store.selectedAccount(lease.identity))
                val selected = state.selected(lease)
                if (selected != null) runtime.store.selectAccount(lease.identity, selected.string("accountId"))
                selected
            }
            selectedAfterRefresh?.let { selected ->
                stage = "profile"
                val profile = api.read(lease, selected, scope)
                synchronized(runtime) {
                    check(runtime.active(seal, lease))
                    state.install(lease, selected, profile)
                    runtime.changed()
                }
                val imported = OfficeImportedProfileV2.isProfile(profile.value)
                // Occupations are fetched only for a non-imported, approved profile that lists
                // "occupation" as missing, and only when none are loaded yet.
                if (!imported && profile.value.string("kycStatus") == "approved" && "occupation" in profile.value.strings("missingFields") && state.view(lease).occupations.isEmpty()) {
                    stage = "occupations"
                    val occupations = api.occupations(lease, selected, scope)
                    synchronized(runtime) {
                        check(runtime.active(seal, lease))
                        state.occupations(lease, selected, occupations)
                    }
                }
                // This block does not check, so a stale run skips it without failing. An imported
                // profile sets only the context flag. Otherwise Didit discovery is flagged when
                // the policy is enabled and a scope exists.
                synchronized(runtime) {
                    if (runtime.active(seal, lease)) {
                        runtime.diditDiscoveryPending = !imported && runtime.diditPolicy.enabled && runtime.diditScopeSource(lease) != null
                        runtime.profileContextPending = imported
                    }
                }
            }
            synchronized(runtime) {
                if (runtime.active(seal, lease)) runtime.changed()
            }
        } catch (exception: Exception) {
            // A stale run still rethrows but leaves the state alone. Only the active run reports
            // an error and clears kycAction.
            synchronized(runtime) {
                if (runtime.active(seal, lease)) {
                    runtime.kycAction = null
                    state.error(
                        when (exception) {
                            is OfficeProfileFailure -> exception.problem()
                            is OfficeApiFailure -> OfficeProfileProblem(stage, exception.status, "payment_context_unavailable")
                            else -> OfficeProfileProblem(
                                stage,
                                0,
                                if (exception is OfficeStorageUncertain) "local_state_unavailable" else "invalid_response",
                            )
                        },
                    )
                }
            }
            // Rethrown so that launch also sees the failure.
            throw exception
        }
    }

    private fun loadProfilePaymentContext() {
        val lease = account.current() ?: return
        val state = profileState
        if (state?.method(lease) == null || busy || external != null) {
            scannerRead = null
            failPendingAction()
            return
        }
        launch { current, scope, seal ->
            val response = api.call("/context", current.bearer(), "OfficeContext", scope)
            // The whole context is rejected if any choice names another subject or environment.
            require(
                response.first.objects("choices").all { choice ->
                    choice.obj("spender").string("subjectId") == current.identity.subjectId &&
                        choice.obj("provider").string("environment") == current.identity.environment
                },
            )
            synchronized(this) {
                check(active(seal, current))
                context = response.first
                contextObserved = monotonic()
                val ready = response.first.objects("choices").filter { choice ->
                    paymentAuthority.canPrepare(current, choice, now())
                }
                // The previous choice is kept only if it is still preparable now. Otherwise one is
                // picked only when exactly one choice is ready; with zero or several, nothing is
                // selected.
                selected = selected?.takeIf { old -> ready.any { it == old } } ?: ready.singleOrNull()
                changed()
            }
        }
    }

    @Synchronized
    fun selectPaymentAccount(id: String) {
        if (busy || !visible || external != null || intent != null) return
        val lease = account.current() ?: return
        // Picking the already selected account only refreshes it, and only when its view is not
        // fresh.
        val unchanged = profileState?.view(lease)?.account?.string("accountId") == id
        if (unchanged) {
            profileState?.takeIf { !it.view(lease).fresh }?.let { refreshProfile() }
            return
        }
        pendingAction = null
        // On a successful switch, every value derived from the old account is dropped before
        // reloading.
        if (profileState?.select(lease, id) == true) {
            store.selectAccount(lease.identity, id)
            kycProfileRefreshKey = null
            kycAction = null
            diditDisplay = null
            consent = null
            financialFresh = false
            context = null
            selected = null
            remoteOrder = null
            diditState.invalidate()
            readPaymentAccounts()
        } else {
            // The id is not in the loaded list yet. It is kept and applied after the accounts
            // reload.
            pendingAccountSelection = id
            readPaymentAccounts()
        }
    }

    @Synchronized
    fun readHistoryOrder(id: String) {
        OfficeDiditProtocol.uuid(id)
        val lease = account.current() ?: return
        // The account is captured at call time. A result that arrives after the selection changes
        // is discarded without error.
        val selectedAccount = profileState?.selected(lease) ?: return
        launch { current, scope, seal ->
            val response = api.call("/${OfficeApi.escape(id)}", current.bearer(), "OrderRecoveryResult", scope)
            val order = OfficeProtocol.payload(response.first)
            // The order must match the requested id and belong to this subject, organization,
            // account route and environment.
            require(
                order.string("id") == id &&
                    order.obj("spender").string("subjectId") == current.identity.subjectId &&
                    order.obj("spender").string("organizationRef") == selectedAccount.string("organizationId") &&
                    order.obj("provider").string("routeBindingRef") == selectedAccount.string("accountId") &&
                    order.obj("provider").string("environment") == current.identity.environment,
            )
            synchronized(this) {
                if (active(seal, current) && profileState?.selected(current) == selectedAccount) {
                    remoteOrder = response.first
                    changed()
                }
            }
        }
    }

    @Synchronized
    fun historyOrder(): OObject? =
        remoteOrder.takeIf { visible && !closed && account.current() != null }

    @Synchronized
    fun readOwnHistory() {
        if (busy || closed || !visible || external != null) return
        val api = profileApi ?: return
        val state = profileState ?: return
        val lease = account.current() ?: return
        val selected = state.view(lease).account
        // Without a selected account the history fails at once, with no network call.
        if (selected == null) {
            state.historyError(lease)
            changed(); return
        }
        state.historyLoading(lease)
        launch { current, scope, seal ->
            try {
                account.refresh(current, scope)
                val accounts = api.accounts(current, scope)
                val refreshed = synchronized(this) {
                    check(active(seal, current))
                    state.accounts(current, accounts)
                    // After the refresh the selected account must still match the starting one by
                    // account, organization and environment. Otherwise the load fails.
                    requireNotNull(state.selected(current)).also { require(it.string("accountId") == selected.string("accountId") && it.string("organizationId") == selected.string("organizationId") && it.string("environment") == selected.string("environment")) }
                }
                val history = api.history(current, refreshed, scope)
                synchronized(this) {
                    // If the selection changed during the fetch, this fails and the catch reports
                    // a history error.
                    check(active(seal, current) && state.selected(current) == refreshed)
                    state.history(current, refreshed, history)
                    changed()
                }
            } catch (exception: Exception) {
                synchronized(this) {
                    if (active(seal, current)) {
                        state.historyError(current)
                        changed()
                    }
                }
                throw exception
            }
        }
    }

    @Synchronized
    fun saveProfileDetails(details: QrProfileDetails) {
        val api = profileApi ?: return
        val state = profileState ?: return
        launch { lease, scope, seal ->
            val view = synchronized(this) { state.view(lease).also { require(it.fresh) } }
            val account = requireNotNull(view.account)
            val profile = requireNotNull(view.profile)
            // The occupation must be one of the offered codes. Imported, disabled or non-approved
            // profiles are rejected before the save request.
            require(view.occupations.any { it.string("code") == details.occupation } && !OfficeImportedProfileV2.isProfile(profile) && profile.bool("enabled") && profile.string("kycStatus") == "approved")
            val accepted = api.save(lease, details.request(account, profile.string("revision")), scope) {
                // The callback passed to save fails if the run is no longer active or the
                // installed profile changed since the view was read.
                synchronized(this) { check(active(seal, lease)); require(state.view(lease).profile == profile) }
            }
            synchronized(this) {
                check(active(seal, lease))
                state.install(lease, account, accepted)
                changed()
            }
        }
    }

    @Synchronized
    fun registerPaymentCustomer() {
        val api = profileApi ?: return
        val state = profileState ?: return
        launch { lease, scope, seal ->
            registerPaymentCustomerStep(this, api, state, lease, scope, seal)
        }
    }

}
