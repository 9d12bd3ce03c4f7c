// Stand-in for the Office API: /v1/payment-profile (accounts, profile V1, orders history, occupations,
// supplement, customer registration) and the office member each signed-in subject becomes: one
// organization with one sandbox account and one office-treasury payment method.
package standin

import java.math.BigInteger
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import standin.OfficeStandIn.Companion.uuid

/** What the office keeps for one subject. */
internal class OfficeMember(val subject: String, created: Instant) {
    val organizationId = uuid()
    val accountId = uuid()
    val grantId = uuid()
    val bindingRef = uuid()
    val complianceRef = uuid()
    val methodExpiresAt: Instant = created.plus(Duration.ofDays(30)).truncatedTo(ChronoUnit.SECONDS)
    var revision = 1L
    var registration = "not_registered"
    var registrationRequest: String? = null
    var supplement: Map<String, Any?>? = null
    var availableUnits: BigInteger = OfficeProfileStandIn.usd(1000)
    var didit: OfficeDiditAttempt? = null
    var contextRef = uuid()
    var contextExpiresAt: Instant = created.plus(Duration.ofHours(24)).truncatedTo(ChronoUnit.SECONDS)
    val resolutions = LinkedHashMap<String, Map<String, Any?>>()
    val orders = LinkedHashMap<String, OfficeOrder>()
    val preparations = HashMap<String, Map<String, Any?>>()

    val kycStatus: String get() = when (didit?.status) {
        null -> "not_started"
        "approved" -> "approved"
        else -> "in_progress"
    }
}

internal class OfficeProfileStandIn(private val office: OfficeStandIn) : OfficeFamily {
    private val members = HashMap<String, OfficeMember>()

    fun member(subject: String): OfficeMember = members.getOrPut(subject) { OfficeMember(subject, office.now()) }

    /** Whether the office lets this session pay from the member's treasury. */
    fun ready(member: OfficeMember, session: OfficeSession): Boolean =
        office.access(session) == "authorized" && member.kycStatus == "approved" &&
            member.registration == "confirmed" && member.supplement != null

    override fun error(status: Int, code: String) = OfficeReply(
        status,
        mapOf(
            "schemaVersion" to 1,
            "code" to if (code in CODES) code else when (status) { 401 -> "unauthenticated"; 404 -> "not_found"; 409 -> "revision_conflict"; else -> "invalid_request" },
            "fields" to emptyList<String>(),
        ),
    )

    override fun serve(call: OfficeCall): OfficeReply {
        val session = office.session(call)
        val member = member(session.subject)
        val now = office.now()
        val route = call.path.removePrefix("/v1/payment-profile")
        if (route == "/accounts" && call.method == "GET") {
            val account = mapOf("accountId" to member.accountId, "organizationId" to member.organizationId, "label" to LABEL, "environment" to "sandbox")
            return OfficeReply(200, mapOf("schemaVersion" to 1, "serverTime" to now.toString(), "accounts" to listOf(account)))
        }
        val body = if (call.method == "GET") call.query else call.json
        if (body["organizationId"] != member.organizationId || (route != "/orders" && body["accountId"] != member.accountId)) throw OfficeRefusal(404, "not_found")
        return when {
            route == "" && call.method == "GET" -> OfficeReply(200, profile(member, now))
            route == "/orders" && call.method == "GET" -> {
                val items = member.orders.values.reversed().map { it.historyItem(member) }
                OfficeReply(200, mapOf("schemaVersion" to 1, "serverTime" to now.toString(), "hasMore" to (items.size > 50), "items" to items.take(50)))
            }
            route == "/occupations" && call.method == "GET" -> OfficeReply(
                200,
                mapOf("schemaVersion" to 1, "format" to "legacy", "provenance" to "sqril_list_occupations", "items" to OCCUPATIONS.mapIndexed { index, label -> mapOf("code" to "OCC${index + 1}", "label" to label) }),
            )
            route == "/supplement" && call.method == "PUT" -> {
                body.exactly("organizationId", "accountId", "expectedRevision", "residenceCountry", "addressLine1", "addressLine2", "city", "postalCode", "occupation")
                fun text(key: String, range: IntRange) = body.str(key).also { require(it.length in range && it == it.trim()) }
                val supplement = mapOf(
                    "residenceCountry" to body.str("residenceCountry").also { require(Regex("[A-Z]{2}").matches(it)) },
                    "addressLine1" to text("addressLine1", 1..200),
                    "addressLine2" to text("addressLine2", 0..200),
                    "city" to text("city", 1..100),
                    "postalCode" to text("postalCode", 1..32),
                    "occupation" to body.str("occupation").also { require(it in OCCUPATIONS.indices.map { index -> "OCC${index + 1}" }) },
                    "confirmedAt" to now.toString(),
                    "provenance" to "user_confirmed",
                )
                if (member.kycStatus != "approved") throw OfficeRefusal(422, "requirements_missing")
                if (body.str("expectedRevision") != member.revision.toString()) throw OfficeRefusal(409, "revision_conflict")
                member.supplement = supplement
                member.revision++
                OfficeReply(200, profile(member, now))
            }
            route == "/customer" && call.method == "POST" -> {
                body.exactly("organizationId", "accountId", "expectedRevision", "clientRequestId")
                val request = OfficeStandIn.uuidText(body.str("clientRequestId"))
                // The same request again reads the registration it made.
                if (member.registrationRequest == request) return OfficeReply(200, profile(member, now))
                if (member.registration != "not_registered") throw OfficeRefusal(409, "idempotency_conflict")
                if (member.kycStatus != "approved" || member.supplement == null) throw OfficeRefusal(422, "requirements_missing")
                if (body.str("expectedRevision") != member.revision.toString()) throw OfficeRefusal(409, "revision_conflict")
                member.registrationRequest = request
                member.registration = "confirmed"
                member.revision++
                OfficeReply(200, profile(member, now))
            }
            else -> throw OfficeRefusal(404, "not_found")
        }
    }

    private fun profile(member: OfficeMember, now: Instant) = mapOf(
        "schemaVersion" to 1,
        "subjectId" to member.subject,
        "organizationId" to member.organizationId,
        "accountId" to member.accountId,
        "paymentEnvironment" to "sandbox",
        "revision" to member.revision.toString(),
        "enabled" to true,
        "paynara" to false,
        "customerTransfer" to false,
        "nextPollAfterMs" to 5000,
        "serverTime" to now.toString(),
        "registrationStatus" to member.registration,
        "kycStatus" to member.kycStatus,
        "missingFields" to if (member.supplement == null) listOf("residenceCountry", "addressLine1", "city", "postalCode", "occupation") else emptyList(),
        "supplement" to member.supplement,
        "diditEnvironment" to "sandbox",
        "diditProviderEnvironment" to "sandbox",
        "methods" to listOf(
            mapOf(
                "grantId" to member.grantId,
                "organizationId" to member.organizationId,
                "accountId" to member.accountId,
                "environment" to "sandbox",
                "providerId" to "sqril",
                "fundingMode" to "office_treasury",
                "testDeposit" to true,
                "status" to "active",
                "expiresAt" to member.methodExpiresAt.toString(),
                "approvalThresholdUnits" to null,
                "budget" to mapOf(
                    "availableUnits" to member.availableUnits.toString(),
                    "monthlyLimitUnits" to MONTHLY.toString(),
                    "dailyLimitUnits" to DAILY.toString(),
                    "perOrderUnits" to PER_ORDER.toString(),
                    "decimals" to 18,
                    "assetId" to "USD",
                ),
            ),
        ),
    )

    companion object {
        const val LABEL = "Sandbox Office"
        fun usd(whole: Long): BigInteger = BigInteger.valueOf(whole).multiply(BigInteger.TEN.pow(18))
        val MONTHLY: BigInteger = usd(2000)
        val DAILY: BigInteger = usd(1000)
        val PER_ORDER: BigInteger = usd(250)
        private val CODES = setOf("invalid_request", "unauthenticated", "spend_not_authorized", "not_found", "revision_conflict", "idempotency_conflict", "requirements_missing", "integration_unavailable")
        private val OCCUPATIONS = listOf(
            "Office employee", "Manager", "Engineer", "Teacher", "Healthcare worker", "Sales and trade",
            "Self-employed", "Student", "Retired", "Public servant", "Other",
        )
    }
}
