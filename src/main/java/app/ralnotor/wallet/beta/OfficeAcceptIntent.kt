/*
 * Holds a confirmed request to accept an order's quote. It is built from an OfficeIntent's order
 * snapshot and a treasury attempt, and on construction it re-checks that every field agrees with
 * that snapshot. create derives the request body and its fingerprint from the snapshot using a
 * fresh key. restore rebuilds the same intent from the object that data writes, so data and
 * restore must list the same fifteen keys. claimed returns a copy marked attempted, and
 * checkSnapshot compares a later recovery result against the stored baseline.
 */
package app.ralnotor.wallet.beta

import java.time.Instant

internal class OfficeAcceptIntent(
    val localId: String,
    val baseVersion: Long,
    val subject: String,
    val environment: String,
    val organization: String,
    val rootKey: String,
    val orderId: String,
    val choice: OObject,
    val baseline: OObject,
    val attempt: PaymentTreasuryAttempt,
    val request: OObject,
    val fingerprint: String,
    val confirmedAt: Instant,
    val attempted: Boolean = false,
) {
    /**
     * Every way of building an intent runs these checks, including claimed and restore, so a
     * stored intent that no longer matches its baseline order fails with IllegalArgumentException
     * instead of loading. Each identifier listed next is first passed to orderToken.
     */
    init {
        listOf(localId, subject, environment, organization, rootKey, orderId, attempt.requestId, attempt.sessionEpoch).forEach { orderToken(it) }
        require(baseVersion >= 0); OfficeShape.check(choice, "ContextChoice"); OfficeProtocol.validate(baseline, "OrderRecoveryResult")
        require(baseline.string("kind") == "order")
        val order = baseline.obj("order"); val quote = order.obj("quote")
        require(order.string("id") == orderId && order.string("clientRequestId") == rootKey)
        require(order.obj("spender").string("subjectId") == subject && order.obj("spender").string("organizationRef") == organization && order.obj("provider").string("environment") == environment)
        OfficeAcceptRules.scope(order, choice)
        // The baseline must be an order that is not yet accepted and has no treasury reservation,
        // so a snapshot taken after acceptance is refused.
        require(order["acceptedAt"] is ONull && order.obj("treasury")["reservation"] is ONull)
        // The stored body must equal the one rebuilt from the order with the attempt's requestId,
        // and the attempt's termsHash must match the quote's. An edited request or a swapped quote
        // is therefore refused.
        require(request == OfficeAcceptRules.body(order, attempt.requestId) && attempt.termsHash == quote.string("termsHash"))
        // The fingerprint is recomputed from the encoded request, so it can never drift from the
        // body it describes.
        require(fingerprint == OfficeIntent.fingerprint(OfficeProtocol.encodeAccept(request)))
    }

    /**
     * Copies every field with attempted set to true. The copy reruns the init checks and keeps the
     * same body and fingerprint.
     */
    fun claimed(): OfficeAcceptIntent = OfficeAcceptIntent(localId, baseVersion, subject, environment, organization, rootKey, orderId, choice, baseline, attempt, request, fingerprint, confirmedAt, true)

    fun checkSnapshot(result: OObject) {
        OfficeProtocol.validate(result, "OrderRecoveryResult"); require(result.string("kind") == "order")
        val before = baseline.obj("order"); val after = result.obj("order")
        // Between baseline and result, the frozen terms and the quote's termsHash must be
        // unchanged. Only then are both passed to resultSuccessor.
        require(OfficeProtocol.frozenTerms(before) == OfficeProtocol.frozenTerms(after) && before.obj("quote")["termsHash"] == after.obj("quote")["termsHash"])
        OfficeProtocol.resultSuccessor(baseline, result)
    }

    /**
     * baseVersion and confirmedAt are written as strings, and the attempt is flattened into
     * requestId, termsHash and sessionEpoch. attempted is not written, which is why restore takes
     * it as a separate argument.
     */
    fun data(): OObject = officeObject("localId" to OString(localId), "baseVersion" to OString(baseVersion.toString()), "subject" to OString(subject), "environment" to OString(environment), "organization" to OString(organization), "rootKey" to OString(rootKey), "orderId" to OString(orderId), "choice" to choice, "baseline" to baseline, "requestId" to OString(attempt.requestId), "termsHash" to OString(attempt.termsHash), "sessionEpoch" to OString(attempt.sessionEpoch), "request" to request, "fingerprint" to OString(fingerprint), "confirmedAt" to OString(confirmedAt.toString()))

    /**
     * Only the attempted flag is printed, so string conversion does not expose identifiers, the
     * session epoch or the request body.
     */
    override fun toString(): String = "OfficeAcceptIntent(attempted=$attempted)"

    companion object {
        fun create(base: OfficeIntent, session: PaymentAccountSession, at: Instant): OfficeAcceptIntent {
            // A new key from OfficeIntent.key() becomes both the body's clientRequestId and the
            // attempt's requestId. requireNotNull throws if the base intent has no snapshot yet.
            val snapshot = requireNotNull(base.snapshot); val order = snapshot.obj("order"); val key = OfficeIntent.key(); val body = OfficeAcceptRules.body(order, key)
            // The session must belong to the base intent's subject and environment, and its epoch
            // is recorded in the attempt.
            require(session.subjectId == base.subject && session.environment == base.environment)
            return OfficeAcceptIntent(base.localId, base.version, base.subject, base.environment, base.organization, base.rootKey, order.string("id"), base.choice, snapshot, PaymentTreasuryAttempt(key, order.obj("quote").string("termsHash"), session.sessionEpoch), body, OfficeIntent.fingerprint(OfficeProtocol.encodeAccept(body)), at)
        }
        fun restore(value: OObject, attempted: Boolean): OfficeAcceptIntent {
            // The key set must match exactly, so a missing or extra field is refused before any
            // value is read.
            require(value.fields.keys == setOf("localId","baseVersion","subject","environment","organization","rootKey","orderId","choice","baseline","requestId","termsHash","sessionEpoch","request","fingerprint","confirmedAt"))
            return OfficeAcceptIntent(value.string("localId"), value.string("baseVersion").toLong(), value.string("subject"), value.string("environment"), value.string("organization"), value.string("rootKey"), value.string("orderId"), value.obj("choice"), value.obj("baseline"), PaymentTreasuryAttempt(value.string("requestId"), value.string("termsHash"), value.string("sessionEpoch")), value.obj("request"), value.string("fingerprint"), value.time("confirmedAt"), attempted)
        }
    }
}
