/*
 * Holds the acceptance rules for an order's quote. scope ties an order to the context choice it
 * was made under, and reviewChoice merges a newer copy of that choice into the original. eligible
 * combines both with status, expiry, review and requirement checks at a given instant. body builds
 * the accept request that OfficeAcceptIntent stores and fingerprints. Every check fails by
 * throwing IllegalArgumentException through require.
 */
package app.ralnotor.wallet.beta

import java.time.Instant

object OfficeAcceptRules {
    fun scope(order: OObject, choice: OObject) {
        require(order.obj("context") == officeObject("ref" to choice["contextRef"], "revision" to choice["contextRevision"]))
        listOf("spender", "customer", "provider").forEach { require(order[it] == choice[it]) }
        require(order.obj("quote")["moneyPolicy"] == choice["moneyPolicy"])
    }

    fun reviewChoice(original: OObject, current: OObject): OObject {
        if (original == current) return original
        // Apart from expiresAt and capabilities, every field of the choice must be identical, so
        // only those two may change.
        require(original.fields - setOf("expiresAt", "capabilities") == current.fields - setOf("expiresAt", "capabilities"))
        val authority = original.obj("capabilities"); val fresh = current.obj("capabilities")
        // Within capabilities, only canAccept and limitations may differ.
        require(authority.fields - setOf("canAccept", "limitations") == fresh.fields - setOf("canAccept", "limitations"))
        // The expiry may stay the same or move later, never earlier. For example, an original
        // expiry of 10:00 and a current one of 10:05 passes, and the merged choice takes 10:05.
        require(current.time("expiresAt") >= original.time("expiresAt"))
        // The merged choice keeps the original's capabilities except for the fresh canAccept and
        // limitations.
        return original.with("expiresAt", current["expiresAt"]).with("capabilities", authority.with("canAccept", fresh["canAccept"]).with("limitations", fresh["limitations"]))
    }

    fun eligible(order: OObject, choice: OObject, at: Instant, currentAuthority: OObject = choice) {
        OfficeProtocol.validate(order, "OrderSnapshot")
        scope(order, choice); val effective = reviewChoice(choice, currentAuthority)
        val quote = order.obj("quote"); val policy = order.obj("eligibility"); val capability = effective.obj("capabilities")
        // The merged authority, the order's eligibility policy and the quote each need an expiry
        // strictly after at, so an expiry equal to at fails.
        require(capability.bool("canAccept") && capability.array("limitations").isEmpty() && effective.time("expiresAt") > at)
        require(policy.bool("canAccept") && policy.array("limitations").isEmpty() && policy.time("expiresAt") > at)
        require(quote.string("status") == "active" && quote.time("expiresAt") > at && order.strings("availableActions").contains("accept_quote"))
        require(!order.obj("review").bool("required") && order["acceptedAt"] is ONull && order.obj("treasury")["reservation"] is ONull && order["payout"] is ONull && order.array("refunds").isEmpty())
        // A missing quoteUpdate yields null, which is not in the set, so it passes.
        require(order.nullableObject("quoteUpdate")?.string("state") !in setOf("in_progress", "unresolved", "rejected"))
        require(choice.objects("requirements").none { it.bool("required") })
        // Only the amount and recipient_name requirements can be satisfied here; any other
        // required field throws.
        order.obj("resolution").objects("requirements").filter { it.bool("required") }.forEach { requirement ->
            when (requirement.string("field")) {
                "amount" -> require(quote["inputAmount"] == quote["payee"])
                "recipient_name" -> require(quote.obj("paymentDetails").fields["recipientName"] is OString && policy.strings("allowedPaymentFields").contains("recipientName") && capability.strings("paymentFields").contains("recipientName"))
                else -> throw IllegalArgumentException("Failed requirement.")
            }
        }
    }

    /**
     * The caller's key becomes clientRequestId, and the remaining fields are copied from the
     * order's quote, context and spender.
     */
    fun body(order: OObject, key: String): OObject = officeObject("clientRequestId" to OString(key), "quoteId" to order.obj("quote")["id"], "quoteRevision" to order.obj("quote")["revision"], "termsHash" to order.obj("quote")["termsHash"], "context" to order["context"], "organizationId" to order.obj("spender")["organizationRef"])
}
