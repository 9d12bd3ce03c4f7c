/*
 * Checks the rules beneath the Office jobs: OfficeJson's strict parsing and encoding, the field
 * shapes OfficeShape accepts, and OfficeProtocol's rules for which snapshot may follow another.
 * Test values are built with o, and fails expects a block to throw. The resolve helper and the
 * preparation and order builders change one field at a time, so each rejected case differs from an
 * accepted one by that field alone.
 */
package app.ralnotor.wallet.beta

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Office jobs rest on: strict JSON, the payment-order shapes, the successor rules of snapshots. */
class OfficeRulesTest {
    private fun json(text: String) = OfficeJson.parse(text.toByteArray())
    /**
     * Any throwable counts, so these checks do not tell which rule refused the input.
     */
    private fun fails(block: () -> Unit) = assertTrue(runCatching(block).isFailure)
    /**
     * Converts Kotlin values into OValues. For example, Int 18 becomes ONumber("18"). List items
     * must already be OValues, and any other type is cast to OValue, so a wrong type throws.
     */
    private fun o(vararg values: Pair<String, Any?>): OObject = officeObject(*values.map { (key, value) ->
        key to when (value) {
            null -> ONull
            is String -> OString(value)
            is Boolean -> OBoolean(value)
            is Int -> ONumber(value.toString())
            is List<*> -> OArray(value.map { it as OValue })
            else -> value as OValue
        }
    }.toTypedArray())

    @Test
    fun jsonIsStrict() {
        // Numbers keep their text, so 1 and 1.0 are different values.
        assertEquals(ONumber("1.0"), (json("""{"a":1.0}""") as OObject)["a"])
        // Numbers compare by their text, not by their value.
        assertNotEquals(ONumber("1"), ONumber("1.0"))
        // Control characters go out escaped, everything else as UTF-8.
        val text = """{"a":"\u0001é","b":[true,null]}"""
        assertEquals(text, String(OfficeJson.encode(json(text))))
        // The refused inputs are duplicate keys, text after the value, a leading zero, a raw
        // control character in a string, an escaped lone surrogate, 34 levels of nesting, and, on
        // encode, the number text "1.".
        fails { json("""{"a":1,"a":2}""") }
        fails { json("""{"a":1} x""") }
        fails { json("[01]") }
        fails { json("\"\u0001\"") }
        fails { json("\"\\ud800\"") }
        fails { json("[".repeat(34) + "]".repeat(34)) }
        fails { OfficeJson.encode(ONumber("1.")) }
    }

    @Test
    fun shapesOfPaymentOrders() {
        // decimals must be a JSON number, not a string, while units is a decimal string.
        val usd = o("assetId" to "USD", "decimals" to 18, "units" to "1500000000000000000")
        OfficeShape.check(usd, "Money")
        // Each rejected Money changes one field: decimals as a string, an unknown key, and units
        // with a leading zero.
        fails { OfficeShape.check(usd.with("decimals", OString("18")), "Money") }
        fails { OfficeShape.check(usd.with("note", OString("x")), "Money") }
        fails { OfficeShape.check(usd.with("units", OString("01")), "Money") }
        OfficeShape.check(o("recipientName" to "NGUYEN VAN A"), "PaymentDetails")
        // iban is not a field PaymentDetails knows, so the whole object is refused.
        fails { OfficeShape.check(o("iban" to "x"), "PaymentDetails") }
        val operation = o(
            "id" to "op-1", "clientRequestId" to "1b4e28ba-2fa1-41d2-883f-0016d3cca427", "kind" to "quote",
            "state" to "completed", "quoteId" to "q-1", "quoteRevision" to "2",
        )
        OfficeShape.check(operation, "Operation")
        // A uuid is lowercase; a revision is a positive decimal that fits a Long.
        fails { OfficeShape.check(operation.with("clientRequestId", OString("1B4E28BA-2FA1-41D2-883F-0016D3CCA427")), "Operation") }
        // Twenty nines is above the Long maximum of about 9.22 × 10^18.
        fails { OfficeShape.check(operation.with("quoteRevision", OString("99999999999999999999")), "Operation") }
        fails { OfficeShape.check(operation.with("state", OString("done")), "Operation") }
        // Times are UTC with Z.
        val binding = o("ref" to "ctx-1", "revision" to "1")
        OfficeShape.check(o("serverTime" to "2030-01-01T00:00:00Z", "choices" to emptyList<OValue>()), "OfficeContext")
        // The same instant written with a +02:00 offset is refused.
        fails { OfficeShape.check(o("serverTime" to "2030-01-01T02:00:00+02:00", "choices" to emptyList<OValue>()), "OfficeContext") }
        // A recovery result is an order or a preparation, never a kind without its payload.
        fails { OfficeShape.check(o("kind" to "order", "preparation" to binding), "OrderRecoveryResult") }
        // cancel is not a recovery kind.
        fails { OfficeShape.check(o("kind" to "cancel"), "OrderRecoveryResult") }
    }

    /**
     * A review that is not required, with no barrier, no reason and no evidence.
     */
    private val noReview = o("required" to false, "barrierId" to null, "reasonCode" to null, "evidence" to emptyList<OValue>())

    /**
     * status is in_progress without a resolution and resolved with one. The id, the organization
     * and the other fields stay fixed, so only revision, dispatch, review and resolution vary
     * between snapshots.
     */
    private fun resolve(revision: String, dispatch: String, review: OObject = noReview, resolution: OObject? = null) = o(
        "id" to "0f8fad5b-d9cb-469f-a165-70867728950e", "operation" to "qr_resolution",
        "organizationId" to "7c9e6679-7425-40de-944b-e07fc1f90ae7", "subjectId" to "9b2e2f4e-54e1-4f6e-9c57-b3c5f4a7a1d2",
        "environment" to "sandbox", "clientRequestId" to "1b4e28ba-2fa1-41d2-883f-0016d3cca427",
        "context" to o("ref" to "ctx-1", "revision" to "1"), "status" to if (resolution == null) "in_progress" else "resolved",
        "review" to review, "tombstone" to false, "revision" to revision, "dispatchState" to dispatch, "resolution" to resolution,
    )

    @Test
    fun resolutionSnapshotsOnlyMoveForward() {
        val first = resolve("1", "possible_dispatch")
        // An identical snapshot is an accepted successor.
        OfficeProtocol.resolutionSuccessor(first, first)
        val resolved = resolve("2", "response_recorded", resolution = o("id" to "res-1"))
        OfficeProtocol.resolutionSuccessor(first, resolved)
        // A change needs a higher revision; dispatch never goes back; a resolution never changes.
        fails { OfficeProtocol.resolutionSuccessor(first, resolve("1", "response_recorded")) }
        // A move from possible_dispatch back to not_dispatched is refused, even with a higher
        // revision.
        fails { OfficeProtocol.resolutionSuccessor(first, resolve("2", "not_dispatched")) }
        fails { OfficeProtocol.resolutionSuccessor(resolved, resolve("3", "response_recorded", resolution = o("id" to "res-2"))) }
        // A required review stays required with the same barrier.
        val review = o("required" to true, "barrierId" to "b-1", "reasonCode" to "aml", "evidence" to listOf(o("id" to "e-1", "reasonCode" to "aml")))
        // The later snapshot drops the required review and takes noReview, so it is refused.
        fails { OfficeProtocol.resolutionSuccessor(resolve("2", "possible_dispatch", review), resolve("3", "possible_dispatch")) }
    }

    @Test
    fun preparationBecomesOrderOnlyWithCompletedQuote() {
        // The parties are shared, so preparation and order differ only in kind, revision and quote
        // operation.
        val parties = arrayOf(
            "context" to o("ref" to "ctx-1", "revision" to "1"), "spender" to o("subjectId" to "s"), "customer" to o("bindingRef" to "c"),
            "provider" to o("id" to "sqril"), "review" to noReview,
        )
        // quoteId and quoteRevision are present only on a completed operation and null otherwise.
        fun operation(state: String) = o(
            "id" to "op-1", "clientRequestId" to "k", "kind" to "quote", "state" to state,
            "quoteId" to if (state == "completed") "q-1" else null, "quoteRevision" to if (state == "completed") "1" else null,
        )
        val preparation = o("kind" to "preparation", "preparation" to o("id" to "p", "clientRequestId" to "k", "revision" to "1", "tombstone" to false, "quoteOperation" to operation("in_progress"), *parties))
        fun order(state: String) = o("kind" to "order", "order" to o("id" to "p", "clientRequestId" to "k", "revision" to "2", "quoteUpdate" to operation(state), *parties))
        // The order goes from revision 1 to revision 2 and carries the completed quote update.
        OfficeProtocol.resultSuccessor(preparation, order("completed"))
        fails { OfficeProtocol.resultSuccessor(preparation, order("in_progress")) }
        // The step back from order to preparation is refused.
        fails { OfficeProtocol.resultSuccessor(order("completed"), preparation) }
    }
}
