/*
 * Tracks one identity-verification flow for the currently bound lease. Results are kept per
 * organization, and one organization is selected at a time. Every server result is checked against
 * a per-owner history inside a copy, and the copy is committed only after all checks pass; a
 * failure in discover or receive clears transient state, marks all histories invalidated and
 * rethrows. Actions are gated by the guard's lease identity and generation, a 30-second window on
 * the guard clock, and a per-observation deadline. Creating goes reviewCreate, claimCreate,
 * authorizeStart; opening goes beginOpen, receive with the open ticket, launch.
 */
package app.ralnotor.wallet.beta

import java.time.Duration
import java.time.Instant

internal class OfficeDiditState(
    private val policy: OfficeDiditPolicy,
) {
    /**
     * Subject, organization and environment identify an owner for history and claims. Scope and
     * session are not part of the key, so a new scope under the same key fails the scope check in
     * stage.
     */
    private data class Key(val subject: String, val organization: String, val environment: String)

    /**
     * The last committed server view for a key. observedNoncurrent records that the result was not
     * current. invalidated is set by an error invalidation and blocks results that are not newer
     * on the server clock.
     */
    private class History(
        val scope: String,
        val attempt: OfficeDiditAttempt?,
        val serverTime: Instant,
        val deadline: Long,
        val observedNoncurrent: Boolean,
        var invalidated: Boolean = false,
    )

    /**
     * A result with its launch data stripped, plus local timings. lease and generation capture the
     * guard at staging time, so a later guard change makes the observation stale.
     */
    private class Observation(
        val result: OfficeDiditResult,
        val started: Long,
        val received: Long,
        val deadline: Long,
        val lease: OfficeLease,
        val generation: Long,
    )

    private var lease: OfficeLease? = null
    private var sessionRef: String? = null
    private var diditEnvironment: String? = null
    /**
     * bind does not clear history or claimed, so both survive a lease change.
     */
    private val history = LinkedHashMap<Key, History>()
    /**
     * Nothing in this class removes entries, so a claimed key keeps create disabled.
     */
    private val claimed = mutableSetOf<Key>()
    /**
     * contexts outlive invalidate, which clears only observations. readOwner, original and the
     * view's state still see the last results, but freshness-gated actions stop until the next
     * discover or receive.
     */
    private var contexts = LinkedHashMap<String, OfficeDiditResult>()
    private var observations = LinkedHashMap<String, Observation>()
    private var selected: String? = null
    private var consent: OfficeDiditConsent? = null
    private var open: OfficeDiditOpen? = null
    private var browser: OfficeDiditBrowserTicket? = null
    private var failed = false

    private fun key(owner: OfficeDiditOwner): Key = Key(owner.subject, owner.organization, owner.environment)

    /**
     * Leases are compared by reference, so rebinding the same lease object keeps all state.
     */
    fun bind(current: OfficeLease?) {
        if (lease === current) return
        invalidate()
        lease = current
        sessionRef = null
        diditEnvironment = null
        contexts.clear()
        selected = null
    }

    fun invalidate(error: Boolean = false) {
        observations.clear()
        consent = null
        open = null
        browser?.discard()
        browser = null
        failed = error
        if (error) {
            history.values.forEach { it.invalidated = true }
        }
    }

    /**
     * The environments must pair: production needs provider "live" and sandbox needs "sandbox".
     * Any other combination is not live.
     */
    private fun live(g: OfficeDiditGuard): Boolean = policy.enabled &&
        lease === g.lease &&
        g.active() &&
        (g.environment == "production" && g.providerEnvironment == "live" ||
            g.environment == "sandbox" && g.providerEnvironment == "sandbox")

    // Milliseconds from start to end; rejects a clock that went backwards.
    private fun elapsedMillis(start: Long, end: Long): Long {
        // subtractExact throws ArithmeticException on overflow and require throws
        // IllegalArgumentException. Callers using runCatching treat either one as stale.
        val elapsed = Math.subtractExact(end, start)
        require(elapsed >= 0L)
        return elapsed
    }

    /**
     * A lighter check used by select and view, with no deadline or ordering checks. For example,
     * started 1000 is fresh at clock 30999 (29999 elapsed) and stale at 31000.
     */
    private fun readFresh(g: OfficeDiditGuard, o: Observation): Boolean = live(g) &&
        o.lease === g.lease &&
        o.generation == g.generation &&
        runCatching { elapsedMillis(o.started, g.clock()) < 30_000L }.getOrElse { false }

    /**
     * Also requires started ≤ received ≤ now, and now before the observation deadline, which can
     * be shorter than 30 seconds.
     */
    private fun fresh(g: OfficeDiditGuard, o: Observation): Boolean {
        val now = g.clock()
        return live(g) &&
            o.lease === g.lease &&
            o.generation == g.generation &&
            runCatching { elapsedMillis(o.started, o.received);elapsedMillis(o.received, now);elapsedMillis(o.started, now) < 30_000L }
                .getOrElse { false } &&
            now < o.deadline
    }

    /**
     * Once discover has set a session and environment, every later result must match them.
     */
    private fun owner(g: OfficeDiditGuard, actual: OfficeDiditOwner) {
        require(live(g) && actual.subject == g.lease.identity.subjectId && actual.environment == g.environment)
        require(diditEnvironment?.let { it == actual.environment } ?: true)
        require(sessionRef == null || sessionRef == actual.sessionRef)
    }

    // Without an attempt the full window applies; with one it is capped by the server's usable time.
    private fun deadline(r: OfficeDiditResult, started: Long): Long {
        // The remaining time is measured on the server clock and then applied to the local start.
        // For example, serverTime 12:00:00 and usableUntil 12:00:10 give 10000 ms, a 45-second gap
        // is capped at 30000, and an attempt without usableUntil gives 0, which leaves the result
        // stale at once.
        val remaining = r.usableUntil?.let { Duration.between(r.serverTime, it) }
        val max = if (r.attempt == null) {
            30_000L
        } else if (remaining == null || remaining.isNegative || remaining.isZero) {
            0L
        } else {
            remaining.takeIf { it < Duration.ofSeconds(30) }?.toMillis() ?: 30_000L
        }
        // addExact throws on overflow, and stage lets that propagate as a failure.
        return Math.addExact(started, max)
    }

    /**
     * Validates one result against the staged history and writes its new History into staged. The
     * caller decides whether to commit the map.
     */
    private fun stage(
        g: OfficeDiditGuard,
        r: OfficeDiditResult,
        started: Long,
        tick: Long,
        staged: MutableMap<Key, History>,
    ): Observation {
        owner(g, r.owner)
        // The request start, receipt and now must run forward and stay within 30 seconds.
        elapsedMillis(started, tick)
        elapsedMillis(tick, g.clock())
        require(elapsedMillis(started, g.clock()) < 30_000L)
        val prior = staged[key(r.owner)]
        var deadline = deadline(r, started)
        if (prior != null) {
            require(prior.scope == r.owner.scopeRef)
            // Once an attempt is known, later results must keep its requestId and configuration
            // and must not lower the revision. At an equal revision the canonical must match: with
            // old revision 3 and canonical A, revision 3 with B fails while revision 4 with B
            // passes. A result without an attempt fails here.
            prior.attempt?.let { old ->
                val next = r.attempt
                require(
                    next != null &&
                        next.requestId == old.requestId &&
                        next.configuration == old.configuration &&
                        next.revision >= old.revision &&
                        (next.revision != old.revision || next.canonical == old.canonical),
                )
            }
            require(r.serverTime >= prior.serverTime)
            // Together with the line above, this means that after an error invalidation a current
            // or creatable result needs a strictly newer server time.
            require(!(prior.invalidated && r.serverTime <= prior.serverTime && (r.current || r.canCreate)))
            // At the same server time the deadline cannot extend past the prior one. A result seen
            // as not current cannot become current unless neither result has an attempt.
            if (r.serverTime == prior.serverTime) {
                deadline = minOf(deadline, prior.deadline)
                require(!(prior.observedNoncurrent && r.current && !(prior.attempt == null && r.attempt == null)))
            }
        } else {
            // This allows at most 64 distinct keys in history; further new keys are rejected.
            require(staged.size < 64)
        }
        staged[key(r.owner)] = History(
            r.owner.scopeRef,
            r.attempt,
            r.serverTime,
            deadline,
            !r.current,
        )
        // Observations and contexts hold no launch data. receive reads the launch from the raw
        // result.
        return Observation(r.withoutLaunch(), started, tick, deadline, g.lease, g.generation)
    }

    fun discover(g: OfficeDiditGuard, received: OfficeDiditReceived<OfficeDiditDiscovery>) {
        invalidate()
        try {
            require(received.isGet && live(g))
            val staged = history.toMutableMap()
            // Observations are keyed by organization, so with duplicate organizations the later
            // entry wins, yet every entry is still staged into history.
            val stagedObservations = received.value.contexts.associateTo(LinkedHashMap<String, Observation>()) {
                it.owner.organization to stage(g, it, received.requestStarted, received.receivedAt, staged)
            }
            require(live(g) && elapsedMillis(received.requestStarted, g.clock()) < 30_000L)
            // A current result must still be before its deadline when the batch is committed.
            stagedObservations.values.forEach { require(!it.result.current || g.clock() < it.deadline) }
            history.clear()
            history.putAll(staged)
            contexts.clear()
            contexts.putAll(stagedObservations.mapValues { it.value.result })
            observations = stagedObservations
            // The session and environment come from the first context. An empty discovery keeps
            // the previous values while clearing contexts and the selection.
            sessionRef = received.value.contexts.firstOrNull()?.owner?.sessionRef ?: sessionRef
            diditEnvironment = received.value.contexts.firstOrNull()?.owner?.environment ?: diditEnvironment
            if (selected !in contexts) selected = null
            failed = false
        } catch (error: Exception) {
            invalidate(error = true)
            throw error
        }
    }

    fun select(g: OfficeDiditGuard, organization: String): Boolean {
        val o = observations[organization] ?: return false
        // A stale observation or a missing label rejects the selection. Switching organizations
        // drops any consent, open ticket or browser ticket tied to the old one.
        if (!readFresh(g, o) || g.labels()[organization] == null) return false
        consent = null
        open = null
        browser?.discard()
        browser = null
        selected = organization
        return true
    }

    fun restoreClaim(g: OfficeDiditGuard, owner: OfficeDiditOwner) {
        // Only an owner equal to the known context can be marked claimed. This makes create
        // unavailable for that key.
        require(live(g) && contexts[owner.organization]?.owner == owner)
        claimed += key(owner)
    }

    fun original(g: OfficeDiditGuard): Pair<OfficeDiditOwner, String>? {
        if (!live(g)) return null
        val r = contexts[selected] ?: return null
        // The result is null when the selected result has no attempt. Freshness is not required,
        // because contexts survive invalidate.
        return r.attempt?.let { r.owner to it.requestId }
    }

    fun readOwner(g: OfficeDiditGuard): OfficeDiditOwner? {
        if (!live(g)) return null
        return contexts[selected]?.owner
    }

    fun receive(
        g: OfficeDiditGuard,
        received: OfficeDiditReceived<OfficeDiditResult>,
        expected: OfficeDiditOwner,
        expectedRequest: String?,
        openTicket: OfficeDiditOpen? = null,
    ): OfficeDiditBrowserTicket? {
        // Consent and any browser ticket are dropped before validation, so a failed receive leaves
        // neither behind.
        consent = null
        browser?.discard()
        browser = null
        try {
            val r = received.value
            require(live(g) && r.owner == expected && contexts[expected.organization]?.owner == expected)
            expectedRequest?.let { require(r.attempt?.requestId == it) }
            // A non-GET response, such as the reply to a create, must carry an attempt.
            require(received.isGet || r.attempt != null)
            val staged = history.toMutableMap()
            val observation = stage(g, r, received.requestStarted, received.receivedAt, staged)
            val ticket = if (openTicket != null) {
                // The open ticket must be the exact object from beginOpen, from the same lease and
                // generation, for the same owner and request, with that organization still
                // selected.
                require(
                    received.isGet &&
                        policy.launch &&
                        open === openTicket &&
                        openTicket.guard.lease === g.lease &&
                        openTicket.guard.generation == g.generation &&
                        openTicket.owner == expected &&
                        openTicket.request == r.attempt?.requestId &&
                        selected == expected.organization,
                )
                val launch = requireNotNull(r.launch)
                require(
                    r.current &&
                        fresh(g, observation) &&
                        g.labels()[expected.organization] != null,
                )
                // Expiry is taken on the server clock. For example, with expiry 12000,
                // requestStarted 5000 and an observation deadline of 40000, the deadline is 17000.
                // A launch already expired on the server gives a deadline before the start, so the
                // check below fails.
                val expiry = Duration.between(r.serverTime, launch.expiresAt).toMillis()
                val deadline = minOf(observation.deadline, Math.addExact(received.requestStarted, minOf(30_000L, expiry)))
                require(g.clock() < deadline)
                val attempt = requireNotNull(r.attempt)
                OfficeDiditBrowserTicket(
                    g,
                    expected,
                    attempt.canonical,
                    received.requestStarted,
                    received.receivedAt,
                    deadline,
                    launch.url,
                )
            } else {
                null
            }
            require(live(g) && elapsedMillis(received.requestStarted, g.clock()) < 30_000L && (!r.current || g.clock() < observation.deadline))
            history.clear()
            history.putAll(staged)
            contexts[expected.organization] = observation.result
            // Only GET results become usable observations. After a non-GET result the organization
            // has none until it is read again, so create and open stay disabled.
            if (received.isGet) observations[expected.organization] = observation else observations.remove(expected.organization)
            failed = false
            open = null
            // The ticket is stored so that launch and browserFailed can match it by identity.
            browser = ticket
            return ticket
        } catch (error: Exception) {
            invalidate(error = true)
            throw error
        }
    }

    fun reviewCreate(g: OfficeDiditGuard): OfficeDiditConsent? {
        val o = observations[selected] ?: return null
        val r = o.result
        val label = g.labels()[r.owner.organization] ?: return null
        // Create is offered only for a fresh result with no attempt that the server allows to
        // create and that has not been claimed. The consent is remembered so claimCreate can check
        // its identity.
        if (!policy.create || !fresh(g, o) || r.attempt != null || !r.canCreate || key(r.owner) in claimed) return null
        return OfficeDiditConsent(g, r, label).also { consent = it }
    }

    fun dismissConsent(ticket: OfficeDiditConsent) {
        if (consent === ticket) consent = null
    }

    fun claimCreate(g: OfficeDiditGuard, ticket: OfficeDiditConsent, request: String): OfficeDiditStart {
        val o = requireNotNull(observations[selected])
        val r = o.result
        // Everything is rechecked, including that the label still equals the one shown at consent.
        require(
            policy.create &&
                consent === ticket &&
                ticket.guard.lease === g.lease &&
                ticket.guard.generation == g.generation &&
                ticket.result === r &&
                g.labels()[r.owner.organization] == ticket.label &&
                fresh(g, o) &&
                r.attempt == null &&
                r.canCreate &&
                key(r.owner) !in claimed,
        )
        OfficeDiditProtocol.uuid(request)
        // Freshness is rechecked after the request call.
        require(live(g) && fresh(g, o))
        // Claiming, and removing the observation before returning, makes a second claim or a
        // review for this owner fail.
        claimed += key(r.owner)
        consent = null
        observations.remove(r.owner.organization)
        return OfficeDiditStart(
            r.owner,
            r.createConfiguration,
            request,
            g,
            r,
            ticket.label,
            o.started,
            o.received,
            o.deadline,
        )
    }

    fun authorizeStart(plan: OfficeDiditStart) {
        // The flag is set before the checks, so a plan is authorized at most once even if a check
        // fails.
        require(!plan.sent)
        plan.sent = true
        val g = plan.guard
        require(
            policy.create &&
                live(g) &&
                contexts[selected] === plan.result &&
                key(plan.owner) in claimed &&
                g.labels()[plan.owner.organization] == plan.label &&
                live(g),
        )
        val now = g.clock()
        elapsedMillis(plan.started, plan.received)
        elapsedMillis(plan.received, now)
        // The timings come from the observation snapshot carried in the plan, not from current
        // observations.
        require(elapsedMillis(plan.started, now) < 30_000L && now < plan.deadline)
    }

    fun beginOpen(g: OfficeDiditGuard): OfficeDiditOpen? {
        val o = observations[selected] ?: return null
        val r = o.result
        val attempt = r.attempt ?: return null
        // Only a current attempt in a resumable status with a visible label can be opened. The
        // returned ticket must be passed back to receive.
        if (!policy.launch ||
            !fresh(g, o) ||
            !r.current ||
            attempt.status !in setOf("not_started", "in_progress", "action_required") ||
            g.labels()[r.owner.organization] == null
        ) {
            return null
        }
        consent = null
        browser?.discard()
        browser = null
        return OfficeDiditOpen(g, r.owner, attempt.requestId).also { open = it }
    }

    fun launch(ticket: OfficeDiditBrowserTicket, action: (String) -> Unit): Boolean {
        val g = ticket.guard
        val r = contexts[selected]
        val o = observations[selected]
        val checked = policy.launch &&
            browser === ticket &&
            live(g) &&
            r != null &&
            r.owner == ticket.owner &&
            r.attempt?.canonical == ticket.attempt &&
            o != null &&
            fresh(g, o) &&
            r.current &&
            g.labels()[ticket.owner.organization] != null &&
            live(g)
        val now = g.clock()
        val valid = checked &&
            runCatching {
                elapsedMillis(ticket.requestStarted, ticket.receivedAt)
                elapsedMillis(ticket.receivedAt, now)
                require(elapsedMillis(ticket.requestStarted, now) < 30_000L && now < ticket.deadline)
            }.isSuccess
        // A failed check discards the ticket only if it is still the stored one; older tickets are
        // left alone.
        if (!valid) {
            if (browser === ticket) {
                ticket.discard()
                browser = null
            }
            return false
        }
        // The stored ticket is cleared before consume, so a ticket can launch only once.
        browser = null
        val url = ticket.consume()
        return try {
            action(url)
            true
        } catch (error: Exception) {
            // A failure in the caller's action puts the state into error, like a failed receive.
            invalidate(error = true)
            false
        }
    }

    fun browserFailed(ticket: OfficeDiditBrowserTicket) {
        // Tickets that are no longer stored are ignored.
        if (browser === ticket) {
            ticket.discard()
            browser = null
            invalidate(error = true)
        }
    }

    fun approvedUntil(g: OfficeDiditGuard): Long? {
        val o = observations[selected] ?: return null
        val r = o.result
        val attempt = r.attempt ?: return null
        // The result is the local-clock time until which the approval may be relied on. It is
        // given only for a fresh, current, approved attempt with approved checks, a digest and a
        // check time.
        return o.deadline.takeIf {
            fresh(g, o) &&
                r.current &&
                attempt.status == "approved" &&
                attempt.checksApproved &&
                attempt.digest != null &&
                attempt.checkedAt != null &&
                g.labels()[r.owner.organization] != null
        }
    }

    fun view(g: OfficeDiditGuard): OfficeDiditView? {
        if (!policy.enabled || !live(g)) return null
        val labels = g.labels()
        val choices = contexts.keys.mapNotNull { organization -> labels[organization]?.let { OfficeDiditChoice(organization, it) } }
        val o = observations[selected]
        val r = contexts[selected]
        val label = labels[selected]
        val ready = o != null && readFresh(g, o) && label != null
        val current = o != null && fresh(g, o)
        val attempt = r?.attempt
        // Order matters here. A missing label comes first. A claimed owner whose result still has
        // no attempt shows as UNCERTAIN even after a failure. After that, a failure or a stale
        // read shows ERROR.
        val state = when {
            label == null -> OfficeDiditUiState.UNAVAILABLE
            r != null && attempt == null && key(r.owner) in claimed -> OfficeDiditUiState.UNCERTAIN
            failed || !ready -> OfficeDiditUiState.ERROR
            attempt == null -> OfficeDiditUiState.NO_ATTEMPT
            // APPROVED needs the full freshness and evidence checks; an approved status without
            // them shows ERROR.
            attempt.status == "approved" -> if (current && r?.current == true && attempt.checksApproved && attempt.digest != null && attempt.checkedAt != null) OfficeDiditUiState.APPROVED else OfficeDiditUiState.ERROR
            attempt.status == "declined" -> OfficeDiditUiState.DECLINED
            attempt.status == "in_review" -> OfficeDiditUiState.REVIEW
            attempt.status == "expired" -> OfficeDiditUiState.EXPIRED
            else -> OfficeDiditUiState.PENDING
        }
        val canCreate = policy.create && ready && current && r != null && r.attempt == null && r.canCreate && key(r.owner) !in claimed
        val canOpen = policy.launch && ready && current && r != null && r.current && r.attempt?.status in setOf("not_started", "in_progress", "action_required")
        // A pending consent is dropped once create is no longer possible or the guard generation
        // has changed.
        if (consent != null && (!canCreate || consent?.guard?.generation != g.generation)) consent = null
        return OfficeDiditView(choices, selected, label, state, canCreate, canOpen, consent, r?.attempt != null)
    }
}
