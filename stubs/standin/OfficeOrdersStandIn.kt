// Stand-in for the Office API: /v1/payment-orders (context, QR resolution, quotes and requotes, recovery
// reads, order reads, accept). A VN EMV QR gives the recipient and amount; VND is priced in USD at
// 25 000 VND per USD plus a 0.25 USD fee, with a 3 % maximum-cost bound. After acceptance each read moves
// the order on (reservation held, payout reserved -> submitted -> charged and succeeded). Every served
// order snapshot carries a higher revision, and the client's successor rules are kept.
package standin

import java.math.BigInteger
import java.time.Instant
import java.time.temporal.ChronoUnit
import standin.OfficeStandIn.Companion.uuid

internal class OfficeOrder(
    val id: String,
    val root: String,
    val choice: Map<String, Any?>,
    val context: Any?,
    val resolution: Map<String, Any?>,
    var quote: Map<String, Any?>,
    var quoteUpdate: Map<String, Any?>,
    var updatedAt: Instant,
) {
    var revision = 0L
    var quoteStatus = "active"
    var acceptRequest: String? = null
    var acceptedAt: Instant? = null
    var authorizationRef: String? = null
    val reservationId = uuid()
    val payoutId = uuid()
    /** 0 quoted, 1 reserved, 2 submitted, 3 charged and paid out. */
    var stage = 0

    val estimate: BigInteger get() = BigInteger(quote.obj("companyEstimate").str("units"))
    val maxCost: BigInteger get() = BigInteger(quote.obj("companyMaxCost").str("units"))

    fun historyItem(member: OfficeMember) = mapOf(
        "id" to id,
        "organizationId" to member.organizationId,
        "accountId" to member.accountId,
        "environment" to "sandbox",
        "revision" to revision.toString(),
        "status" to listOf("quoted", "reserved", "submitted", "succeeded")[stage],
        "acceptedAt" to acceptedAt?.toString(),
        "updatedAt" to updatedAt.toString(),
        "reviewRequired" to false,
        "quoteEstimate" to OfficeOrdersStandIn.usd(estimate),
        "reserved" to maxCost.takeIf { stage >= 1 }?.let(OfficeOrdersStandIn::usd),
        "actualDebit" to estimate.takeIf { stage >= 3 }?.let(OfficeOrdersStandIn::usd),
        "reportedCost" to null,
        "reportedPrecision" to null,
        "reportedObservedAt" to null,
        "reconciliationStatus" to when (stage) { 0 -> "not_submitted"; 3 -> "reconciled"; else -> "pending_authoritative" },
    )
}

internal class OfficeOrdersStandIn(private val office: OfficeStandIn, private val profile: OfficeProfileStandIn) : OfficeFamily {
    override fun error(status: Int, code: String) = OfficeReply(
        status,
        mapOf("code" to code, "requirements" to emptyList<Any>(), "retryAfterMs" to if (status == 409) 3000 else 0),
        retryAfterSeconds = if (status == 409) 3 else null,
    )

    override fun serve(call: OfficeCall): OfficeReply {
        val session = office.session(call)
        val member = profile.member(session.subject)
        val now = office.now()
        val route = call.path.removePrefix("/v1/payment-orders")
        if (call.method == "GET") {
            if (route == "/context") return OfficeReply(200, mapOf("serverTime" to now.toString(), "choices" to listOf(choice(member, session, now))))
            if (route == "/resolutions/recovery" || route == "/recovery") {
                if (call.query["organizationId"] != member.organizationId) throw OfficeRefusal(404, "not_found")
                val key = call.query["clientRequestId"]
                if (route == "/resolutions/recovery") return OfficeReply(200, member.resolutions[key] ?: throw OfficeRefusal(404, "not_found"))
                member.preparations[key]?.let { return OfficeReply(200, mapOf("kind" to "preparation", "preparation" to it)) }
                val order = member.orders.values.firstOrNull { it.root == key } ?: throw OfficeRefusal(404, "not_found")
                return OfficeReply(200, result(order, member, session, now, advance = true))
            }
            val order = member.orders[route.removePrefix("/")] ?: throw OfficeRefusal(404, "not_found")
            return OfficeReply(200, result(order, member, session, now, advance = true))
        }
        require(call.method == "POST")
        val body = call.json
        return when {
            route == "/resolutions" -> resolve(body.exactly("clientRequestId", "rawPayload", "context", "organizationId"), member, session, now)
            route == "/quotes" -> quote(
                body.exactly("clientRequestId", "resolutionOperationId", "resolutionId", "resolutionRevision", "customerBindingRef", "customerBindingRevision", "amount", "context", "paymentDetails", "organizationId"),
                member, session, now,
            )
            route.endsWith("/quotes") -> refresh(body.exactly("quoteRequestId", "expectedOrderRevision", "amount", "context", "paymentDetails", "organizationId"), order(member, route, body), member, session, now)
            route.endsWith("/accept") -> accept(body.exactly("clientRequestId", "quoteId", "quoteRevision", "termsHash", "context", "organizationId"), order(member, route, body), member, session, now)
            else -> throw OfficeRefusal(404, "not_found")
        }
    }

    private fun order(member: OfficeMember, route: String, body: Map<String, Any?>): OfficeOrder {
        if (body["organizationId"] != member.organizationId) throw OfficeRefusal(404, "not_found")
        return member.orders[route.removePrefix("/").substringBefore('/')] ?: throw OfficeRefusal(404, "not_found")
    }

    private fun binding(member: OfficeMember) = mapOf("ref" to member.contextRef, "revision" to "1")

    /** The member's one funding choice; it stays the same object until it expires or the member's readiness changes. */
    private fun choice(member: OfficeMember, session: OfficeSession, now: Instant): Map<String, Any?> {
        if (member.contextExpiresAt <= now) {
            member.contextRef = uuid()
            member.contextExpiresAt = now.plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS)
        }
        val ready = profile.ready(member, session)
        return mapOf(
            "contextRef" to member.contextRef,
            "contextRevision" to "1",
            "expiresAt" to member.contextExpiresAt.toString(),
            "choiceLabel" to "Office treasury",
            "organizationLabel" to OfficeProfileStandIn.LABEL,
            "spender" to mapOf("subjectId" to member.subject, "organizationRef" to member.organizationId),
            "customer" to mapOf("bindingRef" to member.bindingRef, "bindingRevision" to "1", "complianceSubjectRef" to member.complianceRef),
            "provider" to mapOf("id" to "sqril", "environment" to "sandbox", "routeBindingRef" to member.accountId, "routeRevision" to "1"),
            "moneyPolicy" to MONEY_POLICY,
            "requirements" to emptyList<Any>(),
            "capabilities" to mapOf(
                "canResolve" to ready,
                "canQuote" to ready,
                "canAccept" to ready,
                "canCancel" to false,
                "limitations" to if (ready) emptyList() else listOf("spend_not_authorized"),
                "paymentFields" to listOf("recipientName"),
                "countries" to listOf("VN"),
                "currencies" to listOf("VND"),
                "qrSchemes" to listOf("emv"),
            ),
        )
    }

    private fun resolve(body: Map<String, Any?>, member: OfficeMember, session: OfficeSession, now: Instant): OfficeReply {
        val request = OfficeStandIn.uuidText(body.str("clientRequestId"))
        if (body["organizationId"] != member.organizationId) throw OfficeRefusal(404, "not_found")
        member.resolutions[request]?.let { return OfficeReply(200, it) }
        val code = OfficeEmv.read(body.str("rawPayload"))?.takeIf { it.currency == "704" && it.country == "VN" && runCatching { it.amountMinor(0) }.isSuccess }
        val fixed = code?.amountMinor(0)
        // A payload that is no valid VietQR, an old context or a member the office does not let pay is rejected.
        val resolved = code != null && body["context"] == binding(member) && profile.ready(member, session)
        val resolution = if (!resolved) null else mapOf(
            "id" to uuid(),
            "revision" to "1",
            "requirements" to listOfNotNull(
                requirement("amount", "payment", "amount", "quote_amount").takeIf { fixed == null },
                requirement("recipient_name", "recipient", "text", "payment_details"),
            ),
            "amountEditable" to (fixed == null),
            "allowedPaymentFields" to listOf("recipientName"),
            "inputAmount" to fixed?.let { vnd(BigInteger(it)) },
            "recipient" to mapOf("name" to recipientName(requireNotNull(code)), "verification" to "decoded_unverified"),
        )
        val snapshot = mapOf(
            "id" to uuid(),
            "operation" to "qr_resolution",
            "organizationId" to member.organizationId,
            "subjectId" to member.subject,
            "environment" to "sandbox",
            "clientRequestId" to request,
            "context" to body["context"],
            "status" to if (resolved) "resolved" else "rejected",
            "review" to NO_REVIEW,
            "tombstone" to false,
            "revision" to "1",
            "dispatchState" to "response_recorded",
            "nextPollAfterMs" to 5000,
            "resolution" to resolution,
        )
        member.resolutions[request] = snapshot
        return OfficeReply(201, snapshot)
    }

    private fun quote(body: Map<String, Any?>, member: OfficeMember, session: OfficeSession, now: Instant): OfficeReply {
        val root = OfficeStandIn.uuidText(body.str("clientRequestId"))
        if (body["organizationId"] != member.organizationId) throw OfficeRefusal(404, "not_found")
        member.preparations[root]?.let { return OfficeReply(200, mapOf("kind" to "preparation", "preparation" to it)) }
        member.orders.values.firstOrNull { it.root == root }?.let { return OfficeReply(200, result(it, member, session, now, advance = true)) }
        val operation = member.resolutions.values.firstOrNull { it["id"] == body["resolutionOperationId"] }
        val resolution = operation?.get("resolution")?.obj()
        val choice = choice(member, session, now)
        val accepted = resolution != null && resolution["id"] == body["resolutionId"] && resolution["revision"] == body["resolutionRevision"] &&
            body["customerBindingRef"] == member.bindingRef && body["customerBindingRevision"] == "1" &&
            body["context"] == binding(member) && profile.ready(member, session)
        val terms = if (accepted) terms(requireNotNull(resolution), body, "1", now) else null
        if (terms == null || BigInteger(terms.obj("companyMaxCost").str("units")) > budget(member)) {
            // The quote cannot be made: the preparation ends rejected, so the client's lineage settles.
            val preparation = mapOf(
                "id" to uuid(),
                "clientRequestId" to root,
                "revision" to "1",
                "organizationId" to member.organizationId,
                "subjectId" to member.subject,
                "environment" to "sandbox",
                "spender" to choice["spender"],
                "customer" to choice["customer"],
                "provider" to choice["provider"],
                "context" to body["context"],
                "review" to NO_REVIEW,
                "quoteOperation" to mapOf("id" to uuid(), "clientRequestId" to root, "kind" to "quote", "state" to "rejected", "quoteId" to null, "quoteRevision" to null),
                "status" to "quote_rejected",
                "tombstone" to false,
                "nextPollAfterMs" to 5000,
            )
            member.preparations[root] = preparation
            return OfficeReply(201, mapOf("kind" to "preparation", "preparation" to preparation))
        }
        val update = mapOf("id" to uuid(), "clientRequestId" to root, "kind" to "quote", "state" to "completed", "quoteId" to terms["id"], "quoteRevision" to terms["revision"])
        val order = OfficeOrder(uuid(), root, choice, body["context"], requireNotNull(resolution), terms, update, now)
        member.orders[order.id] = order
        return OfficeReply(201, result(order, member, session, now, advance = false))
    }

    private fun refresh(body: Map<String, Any?>, order: OfficeOrder, member: OfficeMember, session: OfficeSession, now: Instant): OfficeReply {
        val request = OfficeStandIn.uuidText(body.str("quoteRequestId"))
        if (order.quoteUpdate["clientRequestId"] == request) return OfficeReply(200, result(order, member, session, now, advance = true))
        val revision = BigInteger(order.quote.str("revision")).add(BigInteger.ONE).toString()
        val terms = if (order.acceptedAt == null && body["expectedOrderRevision"] == order.revision.toString() &&
            body["context"] == order.context && profile.ready(member, session)
        ) terms(order.resolution, body, revision, now) else null
        if (terms == null) {
            // A requote that cannot be made leaves the old quote unusable and a rejected update behind.
            if (order.acceptedAt != null) throw OfficeRefusal(409, "order_accepted")
            order.quoteStatus = "superseded"
            order.quoteUpdate = mapOf("id" to uuid(), "clientRequestId" to request, "kind" to "refresh", "state" to "rejected", "quoteId" to null, "quoteRevision" to null)
        } else {
            order.quote = terms
            order.quoteStatus = "active"
            order.quoteUpdate = mapOf("id" to uuid(), "clientRequestId" to request, "kind" to "refresh", "state" to "completed", "quoteId" to terms["id"], "quoteRevision" to revision)
        }
        order.updatedAt = now
        return OfficeReply(201, result(order, member, session, now, advance = false))
    }

    private fun accept(body: Map<String, Any?>, order: OfficeOrder, member: OfficeMember, session: OfficeSession, now: Instant): OfficeReply {
        val request = OfficeStandIn.uuidText(body.str("clientRequestId"))
        if (order.acceptRequest == request) return OfficeReply(200, result(order, member, session, now, advance = true))
        if (order.acceptedAt != null) throw OfficeRefusal(409, "order_accepted")
        if (body["quoteId"] != order.quote["id"] || body["quoteRevision"] != order.quote["revision"] || body["termsHash"] != order.quote["termsHash"] ||
            body["context"] != order.context
        ) throw OfficeRefusal(409, "terms_changed")
        if (!acceptable(order, member, session, now)) throw OfficeRefusal(409, "quote_not_acceptable")
        order.acceptRequest = request
        order.acceptedAt = now
        order.authorizationRef = uuid()
        order.quoteStatus = "consumed"
        order.stage = 1
        order.updatedAt = now
        member.availableUnits -= order.maxCost
        return OfficeReply(202, result(order, member, session, now, advance = false))
    }

    private fun budget(member: OfficeMember): BigInteger = listOf(member.availableUnits, OfficeProfileStandIn.PER_ORDER, OfficeProfileStandIn.DAILY, OfficeProfileStandIn.MONTHLY).min()

    private fun acceptable(order: OfficeOrder, member: OfficeMember, session: OfficeSession, now: Instant) =
        order.acceptedAt == null && order.quoteStatus == "active" && Instant.parse(order.quote.str("expiresAt")) > now &&
            profile.ready(member, session) && order.maxCost <= budget(member)

    /** Quote terms for the resolution and the request's amount and payment details, or null when they don't fit it. */
    private fun terms(resolution: Map<String, Any?>, body: Map<String, Any?>, revision: String, now: Instant): Map<String, Any?>? {
        val amount = body["amount"]?.obj()
        val details = body.obj("paymentDetails")
        val editable = resolution["amountEditable"] == true
        if (details.keys.any { it != "recipientName" } || details.values.any { it !is String || it.isBlank() }) return null
        if (editable != (amount != null)) return null
        if (amount != null && (amount.keys != setOf("assetId", "units", "decimals") || amount["assetId"] != "VND" || (amount["decimals"] as? Number)?.toInt() != 0)) return null
        val payee = amount?.let { BigInteger(it.str("units")) } ?: BigInteger(resolution.obj("inputAmount").str("units"))
        if (payee.signum() <= 0 || "recipientName" !in details) return null
        val fee = BigInteger.TEN.pow(16).multiply(BigInteger.valueOf(25))
        val estimate = payee.multiply(USD_PER_VND).add(fee)
        val maxCost = estimate.multiply(BigInteger.valueOf(10_300)).add(BigInteger.valueOf(9_999)).divide(BigInteger.valueOf(10_000))
        val terms = mapOf(
            "id" to uuid(),
            "revision" to revision,
            "expiresAt" to now.plusSeconds(600).truncatedTo(ChronoUnit.SECONDS).toString(),
            "payee" to vnd(payee),
            "companyEstimate" to usd(estimate),
            "companyMaxCost" to usd(maxCost),
            "fees" to listOf(mapOf("money" to usd(fee), "includedInCompanyEstimate" to true)),
            "paymentDetails" to details,
            "inputAmount" to amount?.let { vnd(payee) },
            "merchant" to mapOf("name" to resolution.obj("recipient").str("name"), "currency" to "VND", "country" to "VN"),
            "moneyPolicy" to MONEY_POLICY,
        )
        return terms + ("termsHash" to OfficeStandIn.sha256hex(OfficeStandInJson.write(terms)))
    }

    /** The order as served now; reads after acceptance move the reservation and payout one step on. */
    private fun result(order: OfficeOrder, member: OfficeMember, session: OfficeSession, now: Instant, advance: Boolean): Map<String, Any?> {
        if (order.acceptedAt == null && order.quoteStatus == "active" && Instant.parse(order.quote.str("expiresAt")) <= now) order.quoteStatus = "expired"
        if (advance && order.stage in 1..2) {
            order.stage++
            order.updatedAt = now
            // The charge is the estimate; the rest of the reservation goes back to the budget.
            if (order.stage == 3) member.availableUnits += order.maxCost - order.estimate
        }
        order.revision++
        val canAccept = acceptable(order, member, session, now)
        val scope = mapOf("orderId" to order.id, "organizationId" to member.organizationId, "routeBindingRef" to member.accountId)
        val charged = order.stage == 3
        val snapshot = mapOf(
            "id" to order.id,
            "clientRequestId" to order.root,
            "revision" to order.revision.toString(),
            "serverTime" to now.toString(),
            "nextPollAfterMs" to 5000,
            "fundingMode" to "office_treasury",
            "spender" to order.choice["spender"],
            "customer" to order.choice["customer"],
            "provider" to order.choice["provider"],
            "context" to order.context,
            "review" to NO_REVIEW,
            "resolution" to order.resolution,
            "availableActions" to when {
                order.acceptedAt != null -> listOf("view_order")
                canAccept -> listOf("view_order", "accept_quote", "refresh_quote")
                else -> listOf("view_order", "refresh_quote")
            },
            "eligibility" to mapOf(
                "canAccept" to canAccept,
                "allowedPaymentFields" to listOf("recipientName"),
                "limitations" to if (order.acceptedAt == null && order.quoteStatus == "active" && !canAccept) listOf("spend_not_authorized") else emptyList(),
                "expiresAt" to order.quote["expiresAt"],
            ),
            "quote" to order.quote + ("status" to order.quoteStatus),
            "quoteUpdate" to order.quoteUpdate,
            "acceptedAt" to order.acceptedAt?.toString(),
            "treasury" to mapOf(
                "authorizationRef" to order.authorizationRef,
                "reservation" to if (order.stage == 0) null else mapOf(
                    "id" to order.reservationId,
                    "status" to if (charged) "charged" else "held",
                    "amount" to usd(order.maxCost),
                    "actualDebit" to if (charged) usd(order.estimate) else null,
                    "chargeEvidence" to if (charged) mapOf("kind" to "authoritative_charge", "amount" to usd(order.estimate), "scope" to scope) else null,
                    "providerCredit" to null,
                    "creditEvidence" to emptyList<Any>(),
                    "releaseEvidence" to null,
                ),
            ),
            "payout" to if (order.stage == 0) null else mapOf(
                "id" to order.payoutId,
                "status" to listOf("reserved", "submitted", "succeeded")[order.stage - 1],
                "terminalEvidence" to if (charged) {
                    mapOf("status" to "succeeded", "payee" to order.quote["payee"], "currency" to "VND", "country" to "VN", "scope" to scope)
                } else null,
            ),
            "refunds" to emptyList<Any>(),
        )
        return mapOf("kind" to "order", "order" to snapshot)
    }

    private fun requirement(field: String, category: String, type: String, resolution: String) =
        mapOf("field" to field, "category" to category, "type" to type, "resolution" to resolution, "required" to true)

    private fun recipientName(code: OfficeEmvCode): String =
        code.merchantName?.take(256) ?: code.accountTail?.let { "VietQR ••••$it" } ?: "VietQR recipient"

    companion object {
        private val USD_PER_VND: BigInteger = BigInteger.TEN.pow(18).divide(BigInteger.valueOf(25_000))
        private val NO_REVIEW = mapOf("required" to false, "barrierId" to null, "reasonCode" to null, "evidence" to emptyList<Any>())
        private val MONEY_POLICY = mapOf("costBound" to "company_max_cost", "bufferBasisPoints" to 300)
        fun usd(units: BigInteger) = mapOf("assetId" to "USD", "decimals" to 18, "units" to units.toString())
        fun vnd(units: BigInteger) = mapOf("assetId" to "VND", "decimals" to 0, "units" to units.toString())
    }
}
