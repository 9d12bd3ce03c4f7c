// Stand-in for the Office API: /v1/kyc/didit (context, session read, session create). The hosted check
// at verify.didit.me cannot be reached, so the stand-in plays it: each read that hands out a launch
// moves the attempt one step as a user going through the hosted page would
// (not_started -> in_progress -> approved).
package standin

import java.time.Instant
import standin.OfficeStandIn.Companion.sha256hex

internal class OfficeDiditAttempt(val clientRequestId: String) {
    var status = "not_started"
    var revision = 1L
    var checkedAt: Instant? = null
}

internal class OfficeDiditStandIn(private val office: OfficeStandIn, private val profile: OfficeProfileStandIn) : OfficeFamily {
    override fun error(status: Int, code: String) = OfficeReply(
        status,
        mapOf(
            "schemaVersion" to 2,
            "error" to (ERRORS[status] ?: "invalid_request"),
            "retryAfterMs" to if (status == 503) 10_000 else 0,
        ),
    )

    override fun serve(call: OfficeCall): OfficeReply {
        val session = office.session(call)
        val member = profile.member(session.subject)
        val now = office.now()
        val route = call.path.removePrefix("/v1/kyc/didit/")
        return when {
            route == "context" && call.method == "GET" ->
                OfficeReply(200, mapOf("schemaVersion" to 2, "serverTime" to now.toString(), "contexts" to listOf(result(member, session, now, false))))
            route.startsWith("sessions/") && call.method == "GET" -> {
                val attempt = member.didit
                if (call.query["organizationId"] != member.organizationId || attempt?.clientRequestId != route.removePrefix("sessions/")) throw OfficeRefusal(404, "not_found")
                val reply = OfficeReply(200, result(member, session, now, true))
                if (attempt.status in LAUNCHABLE) {
                    attempt.status = if (attempt.status == "not_started") "in_progress" else "approved"
                    attempt.revision++
                    if (attempt.status == "approved") attempt.checkedAt = office.now()
                    // The KYC status in the profile follows the attempt.
                    member.revision++
                }
                reply
            }
            route == "sessions" && call.method == "POST" -> {
                val body = call.json.exactly("organizationId", "scopeRef", "configurationRef", "clientRequestId", "consentVersion")
                val request = OfficeStandIn.uuidText(body.str("clientRequestId"))
                require(body.str("consentVersion") == "didit-hosted-v1")
                if (body["organizationId"] != member.organizationId || body["scopeRef"] != scopeRef(member) || body["configurationRef"] != configurationRef(member)) {
                    throw OfficeRefusal(404, "not_found")
                }
                val existing = member.didit
                if (existing != null && existing.clientRequestId != request) throw OfficeRefusal(409, "conflict")
                if (existing == null) {
                    if (office.access(session) != "authorized") throw OfficeRefusal(403, "forbidden")
                    member.didit = OfficeDiditAttempt(request)
                    member.revision++
                }
                OfficeReply(202, result(member, session, now, false))
            }
            else -> throw OfficeRefusal(404, "not_found")
        }
    }

    private fun scopeRef(member: OfficeMember) = sha256hex("didit-scope:${member.subject}:${member.organizationId}")
    private fun configurationRef(member: OfficeMember) = sha256hex("didit-configuration:${member.organizationId}")

    private fun result(member: OfficeMember, session: OfficeSession, now: Instant, withLaunch: Boolean): Map<String, Any?> {
        val attempt = member.didit
        val owner = mapOf(
            "subjectId" to member.subject,
            "organizationId" to member.organizationId,
            "environment" to "sandbox",
            "sessionRef" to sha256hex("didit-session:${member.subject}"),
            "scopeRef" to scopeRef(member),
        )
        val usableUntil = now.plusSeconds(30).toString()
        val allowed = attempt == null && office.access(session) == "authorized"
        return mapOf(
            "schemaVersion" to 2,
            "owner" to owner,
            "state" to if (attempt == null) "no_attempt" else "attempt",
            "attempt" to attempt?.let {
                mapOf(
                    "clientRequestId" to it.clientRequestId,
                    "configurationRef" to configurationRef(member),
                    "revision" to it.revision,
                    "status" to it.status,
                    "evidence" to mapOf(
                        "digest" to it.checkedAt?.let { _ -> sha256hex("didit-evidence:${it.clientRequestId}") },
                        "checkedAt" to it.checkedAt?.toString(),
                        "checksApproved" to (it.status == "approved"),
                    ),
                )
            },
            "observation" to mapOf(
                "serverTime" to now.toString(),
                "usableUntil" to attempt?.let { usableUntil },
                "current" to (attempt != null),
                "nextPollAfterMs" to 10_000,
            ),
            "creation" to mapOf(
                "allowed" to allowed,
                "configurationRef" to configurationRef(member),
                "reason" to when {
                    attempt != null -> "existing_attempt"
                    allowed -> "allowed"
                    else -> "not_authorized"
                },
            ),
            "launch" to attempt?.takeIf { withLaunch && it.status in LAUNCHABLE }?.let {
                mapOf(
                    "url" to "https://verify.didit.me/session/" + OfficeStandIn.b64(OfficeStandIn.sha256(it.clientRequestId.toByteArray())).take(32),
                    "expiresAt" to usableUntil,
                    "clientRequestId" to it.clientRequestId,
                    "revision" to it.revision,
                    "scopeRef" to owner["scopeRef"],
                    "sessionRef" to owner["sessionRef"],
                )
            },
        )
    }

    private companion object {
        val LAUNCHABLE = setOf("not_started", "in_progress")
        val ERRORS = mapOf(400 to "invalid_request", 401 to "unauthenticated", 403 to "forbidden", 404 to "not_found", 409 to "conflict", 503 to "kyc_unavailable")
    }
}
