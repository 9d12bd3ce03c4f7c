/*
 * Checks that a server result stored against a local intent belongs to that intent and follows its
 * earlier state; each check uses require, so any mismatch throws IllegalArgumentException.
 * snapshot validates the schema, identity fields, bindings, quote terms and context, then checks
 * succession from the prior snapshot. replacement guards a version step: fixed fields stay equal,
 * the version rises by one, and the new snapshot goes through snapshot against the old intent.
 */
package app.ralnotor.wallet.beta

internal object OfficeStoredValidation {
    fun snapshot(intent: OfficeIntent, next: OObject) {
        // The "resolve" family validates as ResolveOperationSnapshot; any other family validates
        // as OrderRecoveryResult.
        OfficeProtocol.validate(next, if (intent.family == "resolve") "ResolveOperationSnapshot" else "OrderRecoveryResult")
        // The first result must succeed the baseline, if any; later results are checked against
        // the snapshot at the end instead.
        if (intent.snapshot == null) intent.baseline?.let { OfficeProtocol.resultSuccessor(it, next) }
        // Resolve snapshots carry identity at top level, while other results nest it in the
        // payload.
        val result = if (intent.family == "resolve") next else OfficeProtocol.payload(next)
        if (intent.family == "resolve") require(
            result.string("organizationId") == intent.organization &&
            result.string("subjectId") == intent.subject &&
            result.string("environment") == intent.environment &&
            result.string("clientRequestId") == intent.requestKey
        ) else {
            // Order results match through spender and provider, and against rootKey rather than
            // requestKey.
            require(
                result.obj("spender").let { it.string("organizationRef") == intent.organization && it.string("subjectId") == intent.subject } &&
                    result.obj("provider").let { it.string("environment") == intent.environment } &&
                    result.string("clientRequestId") == intent.rootKey,
            )
            intent.orderId?.let { expected -> require(result.string("id") == expected) }
            listOf("customer", "provider").forEach { owner ->
                val fields = if (owner == "customer") listOf("bindingRef", "complianceSubjectRef") else listOf("id", "environment", "routeBindingRef")
                for (field in fields) require(result.obj(owner).get(field) == intent.choice.obj(owner).get(field))
            }
            val item = result.nullableObject(if (next.string("kind") == "preparation") "quoteOperation" else "quoteUpdate")
            // For example, an order result for a quote intent with no snapshot and a quote item in
            // state "pending" fails every alternative and throws.
            require(next.string("kind") != "order" || intent.kind != "quote" || intent.snapshot.let { it != null && it.string("kind") != "preparation" } || (item != null && item.string("state") == "completed"))
            val ancestor = intent.snapshot?.let { OfficeProtocol.payload(it).nullableObject(if (it.string("kind") == "preparation") "quoteOperation" else "quoteUpdate") }
            // restart is true when the earlier quote was missing, not completed, or had another
            // clientRequestId, meaning this completed quote is new.
            val restart = ancestor?.string("state") != "completed" || ancestor?.get("clientRequestId") != item?.fields?.get("clientRequestId")
            // A newly completed quote for this request must carry the requested payment details
            // and amount, plus the resolution id and revision for quotes.
            if (next.string("kind") == "order" && item?.string("state") == "completed" && item?.string("clientRequestId") == intent.requestKey && restart) {
                val terms = result.obj("quote")
                require(terms["paymentDetails"] == intent.request["paymentDetails"] && terms["inputAmount"] == intent.request["amount"])
                if (intent.kind == "quote") require(result.obj("resolution")["id"] == intent.request["resolutionId"] && result.obj("resolution")["revision"] == intent.request["resolutionRevision"])
            }
            if (intent.snapshot == null || intent.kind == "refresh") {
                // A refresh may return an accepted order without a quote item only if the prior
                // order snapshot was accepted or held this request's completed quote, and the
                // frozen terms and termsHash are unchanged.
                val refreshAccepted = intent.kind == "refresh" && item == null && next.string("kind") == "order" && result["acceptedAt"] != ONull && intent.snapshot?.string("kind") == "order" && (
                    ancestor?.string("state") == "completed" && ancestor?.string("clientRequestId") == intent.requestKey || intent.snapshot!!.obj("order")["acceptedAt"] != ONull
                ) && OfficeProtocol.frozenTerms(intent.snapshot!!.obj("order")) == OfficeProtocol.frozenTerms(result) && intent.snapshot!!.obj("order").obj("quote")["termsHash"] == result.obj("quote")["termsHash"]
                // Otherwise the quote item must be this request's own operation, matching both
                // clientRequestId and kind.
                require(refreshAccepted || (item != null && item.string("clientRequestId") == intent.requestKey && item.string("kind") == intent.kind))
            }
        }
        // Context is checked on the first result, and on every resolve result.
        if (intent.snapshot == null || intent.family == "resolve") {
            require(
                result.obj("context") == officeObject(
                    "ref" to intent.choice["contextRef"],
                    "revision" to intent.choice["contextRevision"],
                ),
            )
        }
        intent.snapshot?.let {
            if (intent.family == "resolve") OfficeProtocol.resolutionSuccessor(it, next)
            else OfficeProtocol.resultSuccessor(it, next)
        }
    }

    fun replacement(a: OfficeIntent, b: OfficeIntent) {
        require(a.localId == b.localId && a.subject == b.subject && a.environment == b.environment && a.organization == b.organization && a.family == b.family && a.kind == b.kind && a.rootKey == b.rootKey && a.requestKey == b.requestKey && a.parentResolution == b.parentResolution && a.choice == b.choice && a.request == b.request && a.fingerprint == b.fingerprint && a.baseline == b.baseline)
        // For example, version 3 must become 4; addExact throws ArithmeticException on overflow,
        // and attempted may go from false to true but never back.
        require(b.version == Math.addExact(a.version, 1) && (!a.attempted || b.attempted))
        a.orderId?.let { require(it == b.orderId) }
        // A snapshot, once recorded, cannot be cleared.
        a.snapshot?.let { require(b.snapshot != null) }
        b.snapshot?.let { snapshot(a, it) }
    }
}
