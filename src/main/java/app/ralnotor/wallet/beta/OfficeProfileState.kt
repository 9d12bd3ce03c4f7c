/*
 * Tracks, for one bound lease, the office account list, the selected account, its profile, history
 * and occupations, and derives time-limited payment authority from them. Each network receipt
 * passes through deadline, which only accepts a round trip under 30 seconds and yields a cutoff 30
 * seconds after the request started. The cutoffs accountsUntil, profileUntil, kycUntil and
 * importedUntil are compared with clock() on every read, so authority lapses by itself. The
 * expected order is loading or bind, then accounts, then select or restoreSelection, then install,
 * then optionally observeKyc, after which view, canPrepare, permits and company read the result.
 * Every public method is synchronized, and binding a different lease wipes all state.
 */
package app.ralnotor.wallet.beta

import java.math.BigDecimal
import java.math.BigInteger
import java.time.Duration
import java.time.Instant

// Holds the office accounts, selected account, profile, history and occupations
// for one lease. Payment authority is derived only from fresh receipts of the
// same lease and is capped by the account, profile, KYC and imported deadlines.
internal class OfficeProfileState(private val clock: () -> Long) : OfficePaymentAuthority {
    /**
     * The lease all other fields belong to; bind compares it by equality and clears everything
     * when it differs.
     */
    private var lease: OfficeLease? = null
    private var accounts = emptyList<OObject>()
    /**
     * Clock milliseconds before which the account list and selection may be used; zero means not
     * usable.
     */
    private var accountsUntil = 0L
    private var selected: OObject? = null
    private var profile: OObject? = null
    private var profileUntil = 0L
    /**
     * Request start of the last installed profile; fresh requires the clock not to be earlier, and
     * at() measures elapsed time from it.
     */
    private var profileStarted = 0L
    /**
     * Set only by observeKyc; zeroed by anything that changes or distrusts the profile.
     */
    private var kycUntil = 0L
    private var importedUntil = 0L
    private var importedChecked: Instant? = null
    private var importedRevision: BigInteger? = null
    /**
     * Set when an unverified or failed imported profile revokes authority, so the next verified
     * one must carry a strictly later checkedAt.
     */
    private var importedInvalidated = false
    private var history: OObject? = null
    private var historyLoading = false
    private var historyFailed = false
    private var historyLoaded = false
    private var occupations = emptyList<OObject>()
    /**
     * Starts true so nothing reads as fresh until an accounts receipt arrives.
     */
    private var suspended = true
    private var failed = false
    private var accountsLoaded = false
    private var problem: OfficeProfileProblem? = null
    /**
     * Set by clearSelection; blocks restoreSelection until select succeeds.
     */
    private var explicitChoice = false

    // Forgets imported payment authority whenever the lease or the selected
    // account changes, or a non-imported profile is installed.
    private fun resetImported() {
        importedUntil = 0L
        importedChecked = null
        importedRevision = null
        importedInvalidated = false
    }

    @Synchronized
    fun bind(current: OfficeLease?) {
        // Rebinding the same lease keeps all state, so callers may call bind freely before every
        // update.
        if (lease == current) return
        lease = current
        accounts = emptyList()
        selected = null
        profile = null
        history = null
        historyLoading = false
        historyFailed = false
        historyLoaded = false
        occupations = emptyList()
        resetImported()
        accountsUntil = 0L
        profileUntil = 0L
        kycUntil = 0L
        // Only accounts clears suspended, so a new lease is unusable until its account list is
        // received.
        suspended = true
        failed = false
        accountsLoaded = false
        problem = null
        explicitChoice = false
    }

    @Synchronized fun suspend() {
        suspended = true
        // Revoke all payment authority on stop; a fresh receipt is required
        // before it can be used again.
        profileUntil = 0L
        accountsUntil = 0L
        kycUntil = 0L
        accountsLoaded = false
        // A pending history load cannot complete once suspended, so it is reported as failed
        // instead of left loading.
        if (historyLoading) {
            historyLoading = false
            historyFailed = true
        }
    }
    @Synchronized fun loading(current: OfficeLease) {
        // Binding first means a different lease wipes everything before the loading flags are set.
        bind(current)
        // Accounts already accepted for the same lease stay loaded; only an
        // empty list counts as not yet received.
        if (accounts.isEmpty()) accountsLoaded = false
        failed = false
        problem = null
    }

    /**
     * Throws IllegalArgumentException unless started <= received <= now and now - started < 30000;
     * the result ignores when the reply arrived. Example: started 1000, received 5000, now 6000
     * gives 31000; at now 31000 it throws. Math.addExact throws on overflow.
     */
    private fun deadline(received: OfficeProfileReceived): Long {
        val now = clock()
        require(received.received >= received.started && now >= received.received && now - received.started < 30_000)
        return Math.addExact(received.started, 30_000L)
    }

    @Synchronized fun accounts(current: OfficeLease, received: OfficeProfileReceived) {
        bind(current)
        // The environment check and deadline both run before accounts are replaced, so a rejected
        // receipt leaves the previous list in place.
        val nextAccounts = received.value.objects("accounts")
        // Every account must belong to the lease's environment.
        require(nextAccounts.all { it.string("environment") == current.identity.environment })
        accountsUntil = deadline(received)
        val previous = selected
        accounts = nextAccounts
        // The old selection survives only if exactly one new account matches on accountId,
        // organizationId and environment; zero or duplicate matches drop it.
        selected = previous?.let { candidate ->
            nextAccounts.singleOrNull { next ->
                next.string("accountId") == candidate.string("accountId") &&
                    next.string("organizationId") == candidate.string("organizationId") &&
                    next.string("environment") == candidate.string("environment")
            }
        }
        // Everything derived from a vanished selection is cleared so no profile or authority
        // outlives its account.
        if (previous != null && selected == null) {
            profile = null
            profileUntil = 0L
            kycUntil = 0L
            history = null
            historyLoading = false
            historyFailed = false
            historyLoaded = false
            occupations = emptyList()
            resetImported()
        }
        suspended = false
        failed = false
        accountsLoaded = true
        problem = null
    }

    // Restores the remembered account, or the only account when nothing is
    // remembered, unless the user explicitly cleared the selection.
    @Synchronized fun restoreSelection(current: OfficeLease, remembered: String?): OObject? {
        // Returns nothing when the accounts are stale, suspended, or the user deliberately cleared
        // the selection.
        if (lease != current || suspended || clock() >= accountsUntil || explicitChoice) return null
        if (selected == null) {
            // With a remembered id exactly one account must carry it; without one, a list of
            // exactly one account is chosen. Two accounts and no remembered id select nothing.
            val match = if (remembered != null) accounts.singleOrNull { it.string("accountId") == remembered } else accounts.singleOrNull()
            // The guards checked above are the same ones select checks, so this call selects
            // match.
            if (match != null) select(current, match.string("accountId"))
        }
        return selected
    }

    @Synchronized fun clearSelection(current: OfficeLease) {
        if (lease != current) return
        // Does not check suspension or freshness, so a cleared selection takes effect even on a
        // stale list.
        selected = null
        profile = null
        profileUntil = 0L
        kycUntil = 0L
        history = null
        historyLoading = false
        historyFailed = false
        historyLoaded = false
        occupations = emptyList()
        resetImported()
        explicitChoice = true
    }

    @Synchronized fun select(current: OfficeLease, accountId: String): Boolean {
        if (lease != current || clock() >= accountsUntil || suspended) return false
        val match = accounts.singleOrNull { it.string("accountId") == accountId } ?: return false
        // Reselecting an equal account keeps its profile, history and imported state; only a
        // change resets them.
        if (selected != match) {
            selected = match
            profile = null
            profileUntil = 0L
            kycUntil = 0L
            history = null
            historyLoading = false
            historyFailed = false
            historyLoaded = false
            occupations = emptyList()
            resetImported()
        }
        // A successful select ends the explicit clear, re-enabling restoreSelection.
        explicitChoice = false
        return true
    }

    @Synchronized fun selected(current: OfficeLease): OObject? {
        // The selection field stays set, but is hidden while suspended or once the accounts cutoff
        // passes.
        return if (lease != current || suspended || clock() >= accountsUntil) null else selected
    }

    @Synchronized fun install(current: OfficeLease, account: OObject, received: OfficeProfileReceived) {
        // The caller must pass the account object currently selected, while the account list is
        // fresh.
        require(lease == current && selected == account && !suspended && clock() < accountsUntil)
        val value = received.value
        // Runs before any state changes, so a throw here leaves the stored profile unchanged.
        OfficeProfileProtocol.identity(value, current, account)
        val until = deadline(received)
        // Profiles may not move backwards: serverTime and the numeric revision must not decrease,
        // and a repeated serverTime must carry an identical value. Example: stored revision 7 at
        // time T and incoming revision 8 at T is rejected.
        profile?.let {
            require(
                value.time("serverTime") >= it.time("serverTime") &&
                    BigInteger(value.string("revision")) >= BigInteger(it.string("revision"))
            )
            require(value.time("serverTime") != it.time("serverTime") || value == it)
        }
        // A redelivery with the same serverTime can only shorten the cutoff. Example: stored
        // 31000, new 40000 keeps 31000.
        profileUntil = if (profile?.get("serverTime") == value.get("serverTime")) {
            minOf(profileUntil, until)
        } else until
        if (OfficeImportedProfileV2.isProfile(value)) {
            // Imported profiles never grant KYC authority; their own deadline
            // is tracked separately.
            OfficeImportedProfileV2.decode(value)
            kycUntil = 0L
            val source = value.obj("identitySource")
            val revision = BigInteger(source.string("evidenceRevision"))
            // Evidence revisions must not decrease across imported profiles.
            importedRevision?.let { require(revision >= it) }
            importedRevision = revision
            if (OfficeImportedProfileV2.verified(value)) {
                val checked = OfficeImportedProfileV2.time(source.obj("observation").string("checkedAt"))
                importedChecked?.let {
                    // checkedAt may repeat unless authority was invalidated, in which case it must
                    // strictly advance; going backwards is always rejected.
                    require(!(checked < it || (importedInvalidated && checked <= it)))
                }
                // Milliseconds from the profile's server time to the lease expiry; an already
                // expired lease is rejected.
                val lifetime = Duration.between(value.time("serverTime"), current.expiresAt).toMillis()
                require(lifetime > 0)
                // Example: started 1000, profileUntil 31000, accountsUntil 25000, source deadline
                // 40000, lifetime 10000 gives min(31000, 25000, 40000, 11000) = 11000.
                val freshUntil = minOf(
                    profileUntil,
                    accountsUntil,
                    OfficeImportedProfileV2.sourceDeadline(value, received.started),
                    Math.addExact(received.started, minOf(30_000L, lifetime))
                )
                // The same checkedAt cannot extend the imported cutoff; only newer evidence resets
                // it.
                importedUntil = if (checked == importedChecked) minOf(freshUntil, importedUntil) else freshUntil
                importedChecked = checked
                importedInvalidated = false
            } else {
                // An unverified imported profile revokes imported authority and demands strictly
                // newer evidence later.
                importedUntil = 0L
                importedInvalidated = true
            }
        } else {
            resetImported()
            // A non-imported profile keeps existing KYC authority only if it is approved and both
            // Didit environment fields match the previous profile; otherwise observeKyc must grant
            // it again.
            if (value.string("kycStatus") != "approved" ||
                profile?.fields?.get("diditEnvironment") != value.get("diditEnvironment") ||
                profile?.fields?.get("diditProviderEnvironment") != value.get("diditProviderEnvironment")
            ) kycUntil = 0L
        }
        // at() now estimates server time from this request's start.
        profileStarted = received.started
        profile = value
        failed = false
    }

    /**
     * Binds first, so a history load for a new lease wipes the old state.
     */
    @Synchronized fun historyLoading(current: OfficeLease) {
        bind(current)
        historyLoading = true
        historyFailed = false
    }

    @Synchronized fun historyError(current: OfficeLease) {
        // Errors for a lease that is no longer bound are ignored.
        if (lease != current) return
        historyLoading = false
        historyFailed = true
    }

    @Synchronized fun history(current: OfficeLease, account: OObject, received: OfficeProfileReceived) {
        // Unlike occupations, no receipt deadline is checked here.
        require(lease == current && selected == account && !suspended)
        val value = received.value
        // Every item must match the account's organization and the lease environment; an empty
        // list passes.
        require(value.objects("items").all {
            it.string("organizationId") == account.string("organizationId") &&
                it.string("environment") == current.identity.environment
        })
        history = value
        historyLoading = false
        historyFailed = false
        historyLoaded = true
    }

    @Synchronized fun occupations(current: OfficeLease, account: OObject, received: OfficeProfileReceived) {
        require(lease == current && selected == account && !suspended)
        // Called for its checks only; a late or malformed receipt throws and the old occupations
        // stay.
        deadline(received)
        occupations = received.value.objects("items")
    }

    @Synchronized fun invalidateKyc() { kycUntil = 0L }

    // KYC authority comes only from a current, approved Didit result for the
    // selected account and is capped by the original deadline.
    @Synchronized fun observeKyc(current: OfficeLease, received: OfficeDiditReceived<OfficeDiditResult>, originalDeadline: Long?) {
        // Cleared first so every early return or failed require leaves no KYC authority.
        kycUntil = 0L
        // Requires a fresh, enabled, non-imported profile with an accepted Didit environment pair.
        val scope = diditScope(current) ?: return
        val account = selected ?: return
        val result = received.value
        val attempt = result.attempt ?: return
        require(
            received.isGet &&
                result.owner.subject == current.identity.subjectId &&
                result.owner.organization == account.string("organizationId") &&
                result.owner.environment == scope.first
        )
        // Any unmet condition leaves kycUntil at zero.
        if (result.current && attempt.status == "approved" && attempt.checksApproved && attempt.digest != null && attempt.checkedAt != null) {
            val elapsed = clock() - received.requestStarted
            // Elapsed time since the request started must lie in 0..29999 ms.
            require(elapsed in 0 until 30_000)
            // Without an original deadline even an approved result grants nothing. Example:
            // profileUntil 31000, accountsUntil 25000, deadline 20000 gives 20000.
            originalDeadline?.let {
                require(it > clock())
                kycUntil = minOf(profileUntil, accountsUntil, it)
            }
        }
    }

    /**
     * The accounts cutoff is left alone, so the list and selection stay visible while fresh() is
     * false because failed is set.
     */
    @Synchronized fun error(value: OfficeProfileProblem? = null) {
        failed = true
        profileUntil = 0L
        kycUntil = 0L
        importedUntil = 0L
        importedInvalidated = true
        problem = value
    }

    /**
     * bind runs first, so viewing another lease or null wipes state and returns an empty view.
     */
    @Synchronized fun view(current: OfficeLease?) = bind(current).let {
        OfficeProfileView(
            accounts, selected, profile, history,
            current != null && fresh(current), failed, occupations,
            current != null && fresh(current) && clock() < kycUntil,
            accountsLoaded, current?.identity?.subjectId, problem, historyLoading,
            historyFailed, historyLoaded,
            current != null && fresh(current) && current.projectionValid && current.officeAccess == "authorized" && clock() < importedUntil
        )
    }

    /**
     * Before any install both profileStarted and profileUntil are zero, so this is false until a
     * profile arrives.
     */
    private fun fresh(current: OfficeLease) = lease == current && !suspended && !failed &&
        clock() >= profileStarted && clock() < profileUntil && clock() < accountsUntil

    // Current server time estimated from the profile's server time plus local
    // elapsed time, never earlier than the supplied instant.
    private fun at(value: OObject, supplied: Instant) =
        maxOf(supplied, value.time("serverTime").plusMillis(clock() - profileStarted))

    /**
     * Uses the choice's own expiresAt when it is a string, otherwise its quote's expiresAt.
     */
    private fun expiry(choice: OObject): Instant =
        (choice.fields["expiresAt"] as? OString)?.value?.let(Instant::parse) ?: choice.obj("quote").time("expiresAt")

    /**
     * Returns the one method meeting every condition; zero or several matches give null.
     */
    private fun method(current: OfficeLease, supplied: Instant): OObject? {
        if (!fresh(current)) return null
        val value = profile ?: return null
        val imported = OfficeImportedProfileV2.isProfile(value)
        // Imported profiles rely on importedUntil, others on kycUntil.
        if (clock() >= if (imported) importedUntil else kycUntil) return null
        if (!value.bool("enabled") || (!imported && value.string("kycStatus") != "approved") ||
            value.string("registrationStatus") != "confirmed" ||
            value.strings("missingFields").isNotEmpty()) return null
        return value.objects("methods").filter {
            it.string("status") == "active" && it.bool("testDeposit") &&
                it.string("fundingMode") == "office_treasury" &&
                it.string("providerId") == "sqril" && it.string("environment") == "sandbox" &&
                it.time("expiresAt") > at(value, supplied)
        }.singleOrNull()
    }

    /**
     * Instant.MIN makes at() depend only on the profile's estimated server time.
     */
    @Synchronized fun method(current: OfficeLease) = method(current, Instant.MIN)

    /**
     * Any failed check or exception, caught by runCatching, yields false.
     */
    @Synchronized override fun canPrepare(current: OfficeLease, choice: OObject, supplied: Instant) = runCatching {
        val value = requireNotNull(profile)
        val methodRef = requireNotNull(method(current, supplied))
        // The lease must outlive the estimated current server time.
        require(
            current.projectionValid && current.officeAccess == "authorized" &&
                current.identity.environment == "sandbox" &&
                current.expiresAt > at(value, supplied)
        )
        val spender = choice.obj("spender")
        require(
            spender.string("subjectId") == current.identity.subjectId &&
                spender.string("organizationRef") == value.string("organizationId") &&
                choice.obj("provider").string("routeBindingRef") == value.string("accountId") &&
                choice.obj("provider").string("id") == "sqril" &&
                choice.obj("provider").string("environment") == "sandbox"
        )
        // Imported profiles also require the choice, or else its quote, to be
        // unexpired.
        if (OfficeImportedProfileV2.isProfile(value)) {
            require(expiry(choice) > at(value, supplied))
        }
        // The method's available budget must be positive.
        val available = BigInteger(methodRef.obj("budget").string("availableUnits"))
        require(available > BigInteger.ZERO)
        true
    }.getOrDefault(false)

    @Synchronized override fun permits(current: OfficeLease, order: OObject, supplied: Instant) = runCatching {
        // The order is checked as a choice first, then must itself use office treasury funding.
        require(canPrepare(current, order, supplied) && order.string("fundingMode") == "office_treasury")
        val methodRef = requireNotNull(method(current, supplied))
        val budget = methodRef.obj("budget")
        val company = order.obj("quote").obj("companyMaxCost")
        // Asset and decimals must match so unit counts compare at the same scale.
        require(
            company.string("assetId") == budget.string("assetId") &&
                number(company, "decimals") == number(budget, "decimals")
        )
        val spend = units(company)
        // Spend must not exceed any of the four limits. Example: spend 500, available 1000,
        // per-order 400 is rejected.
        listOf("availableUnits", "perOrderUnits", "dailyLimitUnits", "monthlyLimitUnits")
            .forEach { require(spend <= BigInteger(budget.string(it))) }
        true
    }.getOrDefault(false)

    /**
     * Builds the display for a choice, or null when it could not be prepared.
     */
    @Synchronized fun company(current: OfficeLease, choice: OObject): QrCompanyPresentation? = runCatching {
        require(canPrepare(current, choice, Instant.MIN))
        val value = requireNotNull(profile)
        val methodRef = requireNotNull(method(current, Instant.MIN))
        val budget = methodRef.obj("budget")
        // Example: availableUnits 12345 with decimals 2 shows 123.45.
        val amount = BigDecimal(BigInteger(budget.string("availableUnits")), number(budget, "decimals").toInt())
        // Shows at most 30 seconds ahead, less if the method expires sooner.
        val remainingMs = Math.min(
            30_000L, Duration.between(at(value, Instant.MIN), methodRef.time("expiresAt")).toMillis()
        )
        require(remainingMs > 0)
        val imported = OfficeImportedProfileV2.isProfile(value)
        // For imported profiles the display is also capped by the imported
        // deadline, the lease expiry and the choice's own expiry, or else its quote's.
        val importedPresentation = if (imported) {
            // Adds the shorter of the time to lease expiry and to the choice expiry onto the local
            // clock, capped by importedUntil.
            minOf(
                importedUntil,
                Math.addExact(clock(), minOf(
                    Duration.between(at(value, Instant.MIN), current.expiresAt).toMillis(),
                    Duration.between(at(value, Instant.MIN), expiry(choice)).toMillis()
                ))
            )
        } else Long.MAX_VALUE
        // The display expires at the earliest of all cutoffs.
        QrCompanyPresentation(
            choice.string("organizationLabel"), "${amount.toPlainString()} ${budget.string("assetId")}",
            methodRef.string("status") == "active", methodRef.bool("testDeposit"),
            minOf(profileUntil, accountsUntil, importedPresentation, Math.addExact(clock(), remainingMs))
        )
    }.getOrDefault(null)

    /**
     * Only the pairs production with live and sandbox with sandbox are accepted; anything else
     * yields null.
     */
    @Synchronized fun diditScope(current: OfficeLease): Pair<String, String>? {
        if (!fresh(current)) return null
        val value = profile ?: return null
        if (!value.bool("enabled") || OfficeImportedProfileV2.isProfile(value)) return null
        val service = value.nullableString("diditEnvironment") ?: return null
        val provider = value.nullableString("diditProviderEnvironment") ?: return null
        return (service to provider).takeIf {
            (it.first == "production" && it.second == "live") || (it.first == "sandbox" && it.second == "sandbox")
        }
    }

    // Only the selected account's organization label, and only while the
    // profile is fresh for this lease.
    @Synchronized fun labels(current: OfficeLease): Map<String, String> {
        // Stale profiles or no selection yield an empty map.
        if (!fresh(current)) return emptyMap()
        val value = selected ?: return emptyMap()
        return mapOf(value.string("organizationId") to value.string("label"))
    }
}
