/*
 * Validates server JSON about verification sessions and builds the body of a start request. Each
 * entry point parses bytes with OfficeJson, then walks the tree through obj, integer, time and the
 * format checks. Any broken rule throws at once, so a caller gets either a fully checked
 * OfficeDiditResult or OfficeDiditDiscovery, or an exception. discovery runs result on each
 * context and then checks rules across the contexts. error only validates and returns nothing, and
 * the object holds no mutable state.
 */
package app.ralnotor.wallet.beta

import java.time.Instant
import java.time.OffsetDateTime

internal object OfficeDiditProtocol {
    /**
     * Only lowercase hex passes, so an uppercase UUID fails validation.
     */
    private val uuidRegex = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    private val digestRegex = Regex("[0-9a-f]{64}")
    /**
     * Only UTC with a literal Z suffix and an optional fraction of 1 to 9 digits passes, so
     * numeric offsets such as +02:00 are rejected before parsing.
     */
    private val utcRegex = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:\\.[0-9]{1,9})?Z")
    /**
     * The session token is 12 to 128 letters, digits, underscores or hyphens, with an optional en,
     * ru or ar path segment before it.
     */
    private val hostedRegex = Regex("https://verify\\.didit\\.me/(?:(?:en|ru|ar)/)?session/[A-Za-z0-9_-]{12,128}")
    private val statuses = setOf("pending", "not_started", "in_progress", "action_required", "approved", "declined", "in_review", "expired")
    /**
     * These statuses are the subset of statuses for which a result may carry a launch link.
     */
    private val launchable = setOf("not_started", "in_progress", "action_required")

    /**
     * Each format check returns its input unchanged on success, so it can wrap a read inline, and
     * throws IllegalArgumentException otherwise.
     */
    fun uuid(value: String): String = value.also { require(uuidRegex.matches(it)) }
    fun hash(value: String): String = value.also { require(digestRegex.matches(it)) }
    fun hosted(value: String): String = value.also { require(it.length <= 2048 && hostedRegex.matches(it)) }

    /**
     * The strict UTC pattern is checked first, so OffsetDateTime.parse only ever sees a
     * Z-terminated value.
     */
    private fun time(value: String): Instant {
        require(utcRegex.matches(value))
        return OffsetDateTime.parse(value).toInstant()
    }

    /**
     * Casts to OObject and then requires the field names to equal keys exactly, so a missing field
     * and an extra field both fail.
     */
    private fun obj(value: OValue?, vararg keys: String): OObject {
        value as OObject
        require(value.fields.keys == keys.toSet()); return value
    }

    /**
     * Accepts only canonical non-negative decimal text: 007, -1, 1.0 and 1e3 all fail the pattern.
     * A digit string too large for Long fails toLongOrNull before the range check. Passing min
     * equal to max pins a field to one value, for example 10_000 to 10_000 accepts only 10000.
     */
    private fun integer(value: OValue?, min: Long, max: Long): Long {
        val text = (value as ONumber).value
        require(text.matches(Regex("0|[1-9][0-9]*")))
        val number = requireNotNull(text.toLongOrNull())
        require(number in min..max)
        return number
    }

    private fun version(v: OObject) {
        integer(v.get("schemaVersion"), 2, 2)
    }

    private fun owner(value: OValue?): OfficeDiditOwner {
        val o = obj(value, "subjectId", "organizationId", "environment", "sessionRef", "scopeRef")
        val env = o.string("environment")
        // environment must be sandbox or production, and each id and ref is format-checked as the
        // owner is built.
        require(env in setOf("sandbox", "production"))
        return OfficeDiditOwner(uuid(o.string("subjectId")), uuid(o.string("organizationId")), env, hash(o.string("sessionRef")), hash(o.string("scopeRef")))
    }

    private fun attempt(value: OValue?): OfficeDiditAttempt {
        val o = obj(value, "clientRequestId", "configurationRef", "revision", "status", "evidence")
        val evidence = obj(o.get("evidence"), "digest", "checkedAt", "checksApproved")
        val digest = evidence.nullableString("digest")?.let(::hash)
        val checked = evidence.nullableString("checkedAt")?.let(::time)
        // digest and checkedAt are either both present or both null.
        require((digest == null) == (checked == null))
        val approved = evidence.bool("checksApproved")
        // Approved checks need both evidence fields.
        require(!approved || (digest != null && checked != null))
        val status = o.string("status")
        // An approved status also needs checksApproved to be true, so status approved with
        // checksApproved false is rejected, and any status outside the known set fails.
        require(status in statuses && (status != "approved" || (approved && digest != null && checked != null)))
        // Revisions are bounded by the largest integer a JSON double holds exactly (2^53 - 1).
        return OfficeDiditAttempt(o, uuid(o.string("clientRequestId")), hash(o.string("configurationRef")), integer(o.get("revision"), 1, 9007199254740991L), status, digest, checked, approved)
    }

    /**
     * Validates one status context in dependency order: owner and attempt come first, because the
     * observation, creation and launch rules compare against them.
     */
    private fun result(value: OValue?): OfficeDiditResult {
        val o = obj(value, "schemaVersion", "owner", "state", "attempt", "observation", "creation", "launch")
        version(o)
        val owner = owner(o.get("owner"))
        // A JSON null attempt means no attempt, and state must then read no_attempt; otherwise it
        // must read attempt.
        val current = if (o.get("attempt") == ONull) null else attempt(o.get("attempt"))
        require(o.string("state") == if (current == null) "no_attempt" else "attempt")
        val observation = obj(o.get("observation"), "serverTime", "usableUntil", "current", "nextPollAfterMs")
        val server = time(observation.string("serverTime"))
        val usableUntil = observation.nullableString("usableUntil")?.let(::time)
        val isCurrent = observation.bool("current")
        // nextPollAfterMs must be exactly 10000, and its value is not kept.
        integer(observation.get("nextPollAfterMs"), 10_000, 10_000)
        // A current observation needs an attempt that is not pending and a usableUntil strictly
        // after serverTime, which also guarantees usableUntil is non-null whenever a launch is
        // accepted below.
        require(!isCurrent || (current != null && usableUntil != null && usableUntil > server && current.status != "pending"))
        // Evidence cannot be stamped later than the server's own clock.
        require(current?.checkedAt == null || current.checkedAt <= server)
        val creation = obj(o.get("creation"), "allowed", "configurationRef", "reason")
        val canCreate = creation.bool("allowed")
        val creationHash = hash(creation.string("configurationRef"))
        val reason = creation.string("reason")
        // allowed must be true exactly when reason is allowed, so allowed true with reason
        // disabled fails.
        require(reason in setOf("allowed", "disabled", "existing_attempt", "not_authorized") && canCreate == (reason == "allowed"))
        // With no attempt, nothing may be current, usable or launchable, and reason cannot be
        // existing_attempt. With an attempt, creation is refused and reason must be
        // existing_attempt.
        require(if (current == null) (!isCurrent && usableUntil == null && o.get("launch") == ONull && reason != "existing_attempt") else (!canCreate && reason == "existing_attempt"))
        val launch = if (o.get("launch") == ONull) null else {
            val launchObject = obj(o.get("launch"), "url", "expiresAt", "clientRequestId", "revision", "scopeRef", "sessionRef")
            // A launch may only appear for a current attempt in a launchable status, and the null
            // check here lets the later lines use current directly.
            require(isCurrent && current != null && current.status in launchable)
            val expires = time(launchObject.string("expiresAt"))
            // The link must still be live and must end within both usableUntil and 30 seconds of
            // serverTime. For example, with serverTime T and usableUntil T+60s, an expiry at T+45s
            // fails the 30-second limit.
            require(expires > server && expires <= requireNotNull(usableUntil) && !expires.isAfter(server.plusSeconds(30)))
            val request = uuid(launchObject.string("clientRequestId"))
            val revision = integer(launchObject.get("revision"), 1, 9007199254740991L)
            val scope = hash(launchObject.string("scopeRef"))
            val session = hash(launchObject.string("sessionRef"))
            // The launch must echo the attempt's request id and revision and the owner's scope and
            // session refs, which ties the link to this exact context.
            require(request == current.requestId && revision == current.revision && scope == owner.scopeRef && session == owner.sessionRef)
            OfficeDiditLaunch(hosted(launchObject.string("url")), expires, request, revision, scope, session)
        }
        return OfficeDiditResult(owner, current, server, usableUntil, isCurrent, canCreate, creationHash, reason, launch)
    }

    fun result(bytes: ByteArray): OfficeDiditResult = result(OfficeJson.parse(bytes))

    /**
     * Validates an envelope of up to 16 contexts, and an empty list passes.
     */
    fun discovery(bytes: ByteArray): OfficeDiditDiscovery {
        val o = obj(OfficeJson.parse(bytes), "schemaVersion", "serverTime", "contexts")
        version(o)
        val server = time(o.string("serverTime"))
        val contexts = o.array("contexts"); require(contexts.size <= 16)
        val results = contexts.map(::result)
        // Each context must name a different organization and a different scope.
        require(results.map { it.owner.organization }.distinct().size == results.size)
        require(results.map { it.owner.scopeRef }.distinct().size == results.size)
        // All contexts share one subject, environment and session, and the distinct count is 0
        // when the list is empty.
        require(results.map { listOf(it.owner.subject, it.owner.environment, it.owner.sessionRef) }.distinct().size <= 1)
        // No context may report a server time later than the envelope's own.
        results.forEach { require(!it.serverTime.isAfter(server)) }
        return OfficeDiditDiscovery(server, results)
    }

    /**
     * Checks that an error body matches the HTTP status it came with, and any status outside the
     * map fails.
     */
    fun error(bytes: ByteArray, status: Int) {
        val o = obj(OfficeJson.parse(bytes), "schemaVersion", "error", "retryAfterMs")
        version(o)
        val expected = mapOf(400 to "invalid_request", 401 to "unauthenticated", 403 to "forbidden", 404 to "not_found", 409 to "conflict", 503 to "kyc_unavailable")[status]
        require(expected != null && o.string("error") == expected)
        // retryAfterMs is pinned to exactly 10000 for 503 and exactly 0 for every other accepted
        // status.
        val min = if (status == 503) 10_000L else 0L
        integer(o.get("retryAfterMs"), min, min)
    }

    /**
     * Each identifier is checked again before encoding, so a malformed owner, configuration or
     * request id throws instead of being sent; consentVersion is a fixed literal.
     */
    fun start(owner: OfficeDiditOwner, configuration: String, request: String): ByteArray =
        OfficeJson.encode(officeObject(
            "organizationId" to OString(uuid(owner.organization)),
            "scopeRef" to OString(hash(owner.scopeRef)),
            "configurationRef" to OString(hash(configuration)),
            "clientRequestId" to OString(uuid(request)),
            "consentVersion" to OString("didit-hosted-v1"),
        ), 1024)
}
