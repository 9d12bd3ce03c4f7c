/*
 * Validates messages beyond their shape checks: decode parses bytes and encode serializes a value,
 * and both run validate, which picks a checker by definition name. The checkers (context,
 * resolution, order, result and their helpers) reject a message by throwing, mostly through
 * require, so a message passes whole or not at all. The successor functions compare an earlier
 * snapshot a with a later b and reject transitions that the status tables here don't allow, such
 * as frozen order terms changing after acceptance. The only shared data are two fixed lookup maps,
 * blocked and tuples.
 */
package app.ralnotor.wallet.beta

import java.math.BigInteger

internal object OfficeProtocol {
    /**
     * Runs the parsed value through OfficeShape.check and casts the result to OObject, so a
     * non-object result throws ClassCastException, then calls validate, which runs the check a
     * second time.
     */
    fun decode(bytes: ByteArray, definition: String): OObject =
        (OfficeShape.check(OfficeJson.parse(bytes), definition) as OObject).also { validate(it, definition) }

    /**
     * All checks run before OfficeJson.encode, so an invalid value is never serialized;
     * AcceptRequest and CancelRequest always throw here because validate rejects them.
     */
    fun encode(value: OObject, definition: String): ByteArray {
        OfficeShape.check(value, definition)
        validate(value, definition)
        return OfficeJson.encode(value, OfficeJson.REQUEST_LIMIT)
    }

    /**
     * Applies only the shape check and skips validate, which throws IllegalStateException for
     * AcceptRequest.
     */
    internal fun encodeAccept(value: OObject): ByteArray {
        OfficeShape.check(value, "AcceptRequest")
        return OfficeJson.encode(value, OfficeJson.REQUEST_LIMIT)
    }

    /**
     * Definitions not listed in the when get only the shape check. For Error, amount counts as
     * editable and recipientName as allowed, so both restricted requirement fields may appear.
     */
    fun validate(v: OObject, definition: String) {
        OfficeShape.check(v, definition)
        when (definition) {
            "QuoteRequest", "RefreshRequest" -> {
                // Payment detail values pass the recipient text check, and an amount, if present,
                // must be a positive VND amount.
                details(v.obj("paymentDetails"))
                v.nullableObject("amount")?.let(::native)
            }
            "AcceptRequest", "CancelRequest" -> error("Financial commands are outside this slice")
            "OfficeContext" -> context(v)
            "ResolveOperationSnapshot" -> resolution(v)
            "QuoteOperationSnapshot" -> { operation(v.obj("operation")); review(v.obj("review")) }
            "OrderSnapshot" -> order(v)
            "OrderRecoveryResult" -> result(v)
            "Error" -> requirements(v.objects("requirements"), true, listOf("recipientName"))
        }
    }

    /**
     * Each item's (category, type, resolution) must equal the tuple that tuples lists for its
     * field; an unlisted field looks up null and always fails. For example, amount needs (payment,
     * amount, quote_amount) and editable true, while recipient_name needs recipientName among
     * fields.
     */
    fun requirements(items: List<OObject>, editable: Boolean, fields: List<String>) {
        for (item in items) {
            require(listOf(item.string("category"), item.string("type"), item.string("resolution")) ==
                    tuples[item.string("field")])
            if (item.string("field") == "amount") require(editable)
            if (item.string("field") == "recipient_name") require("recipientName" in fields)
        }
    }

    fun details(v: OObject) {
        OfficeShape.check(v, "PaymentDetails")
        // Every value is cast to OString, so a non-string value throws ClassCastException.
        for (value in v.fields.values) OfficeUnicode.recipient((value as OString).value)
    }

    fun context(v: OObject) {
        val choices = v.objects("choices")
        // contextRef must be unique across choices; a duplicate makes the distinct list shorter
        // than the original.
        require(choices.map { it.string("contextRef") }.distinct().size == choices.size)
        for (choice in choices) {
            val caps = choice.obj("capabilities")
            for (name in listOf("limitations", "paymentFields", "countries", "currencies", "qrSchemes")) distinct(caps.array(name))
            // Accepting implies quoting, and canCancel must be false for every choice.
            if (caps.bool("canAccept")) require(caps.bool("canQuote"))
            require(!caps.bool("canCancel"))
            if (caps.bool("canResolve") || caps.bool("canQuote")) {
                // Resolving or quoting needs VN, VND and emv in the country, currency and QR
                // scheme lists.
                require("VN" in caps.strings("countries") && "VND" in caps.strings("currencies") && "emv" in caps.strings("qrSchemes"))
            }
            for (name in caps.strings("limitations")) {
                // Each limitation turns off the capabilities that blocked lists for it;
                // registered_qr_flow_unproved, for example, forbids canQuote and canAccept.
                // getValue throws NoSuchElementException for a limitation missing from that map,
                // so an unknown limitation rejects the whole context.
                for (field in blocked.getValue(name)) require(!caps.bool(field))
            }
            label(choice.string("choiceLabel"))
            label(choice.string("organizationLabel"))
            // A choice whose expiresAt equals or precedes serverTime counts as expired and may not
            // resolve, quote or accept.
            if (choice.time("expiresAt") <= v.time("serverTime")) for (name in listOf("canResolve", "canQuote", "canAccept")) require(!caps.bool(name))
            // Choices may carry no amount or recipient_name requirement, so the requirements call
            // below only checks the tuples of the other fields.
            for (req in choice.objects("requirements")) require(req.string("field") !in setOf("amount", "recipient_name"))
            requirements(choice.objects("requirements"), true, caps.strings("paymentFields"))
            // A required manual_review requirement rules out accepting.
            if (choice.objects("requirements").any { it.bool("required") && it.string("resolution") == "manual_review" }) {
                require(!caps.bool("canAccept"))
            }
        }
        // Choices that fold to the same label for one organization and provider must be disabled
        for (group in choices.groupBy {
            // Choices are grouped by organizationRef, provider id, provider environment and folded
            // choiceLabel; every choice in a group of two or more needs the
            // ambiguous_choice_labels limitation.
            listOf(
                it.obj("spender").string("organizationRef"),
                it.obj("provider").string("id"),
                it.obj("provider").string("environment"),
                OfficeLabelFold.fold(it.string("choiceLabel")),
            )
        }.values.filter { it.size > 1 }) for (choice in group) {
            val caps = choice.obj("capabilities")
            require("ambiguous_choice_labels" in caps.strings("limitations"))
            for (name in listOf("canResolve", "canQuote", "canAccept")) require(!caps.bool(name))
        }
    }

    /**
     * Resolution requirements are checked against that resolution's own amountEditable and
     * allowedPaymentFields. Status resolved holds exactly when a resolution is present, unresolved
     * needs a required review, and a tombstone carries no resolution.
     */
    fun resolution(v: OObject) {
        review(v.obj("review"))
        val resolution = v.nullableObject("resolution")
        if (resolution != null) {
            requirements(resolution.objects("requirements"), resolution.bool("amountEditable"), resolution.strings("allowedPaymentFields"))
            distinct(resolution.array("allowedPaymentFields"))
            resolution.nullableObject("inputAmount")?.let(::native)
        }
        require((v.string("status") == "resolved") == (resolution != null))
        require(v.string("status") != "unresolved" || v.obj("review").bool("required"))
        if (v.bool("tombstone")) require(resolution == null)
    }

    /**
     * A completed operation needs both quoteId and quoteRevision; every other state must leave
     * both null.
     */
    fun operation(v: OObject) {
        if (v.string("state") == "completed") require(v.get("quoteId") != ONull && v.get("quoteRevision") != ONull)
        else require(v.get("quoteId") == ONull && v.get("quoteRevision") == ONull)
    }

    /**
     * Checks an order snapshot stage by stage: quote money, resolution and requirements, quote
     * update, acceptability, then reservation, payout and refunds, each of which must agree with
     * the earlier stages when present.
     */
    fun order(v: OObject) {
        review(v.obj("review"))
        val quote = v.obj("quote")
        val eligibility = v.obj("eligibility")
        val treasury = v.obj("treasury")
        val reservation = treasury.nullableObject("reservation")
        native(quote.obj("payee"))
        money(quote.obj("companyEstimate"), company = true)
        money(quote.obj("companyMaxCost"), company = true, positive = true)
        // The maximum cost is positive and never below the estimate.
        require(units(quote.obj("companyMaxCost")) >= units(quote.obj("companyEstimate")))
        for (fee in quote.objects("fees")) money(fee.obj("money"), company = true)
        // Only fees flagged includedInCompanyEstimate are summed. Included fees of 3 and 4 against
        // an estimate of 10 give 7, which passes; an excluded fee of 20 is not counted.
        val included = quote.objects("fees").filter { it.bool("includedInCompanyEstimate") }.fold(BigInteger.ZERO) { a, f -> a + units(f.obj("money")) }
        require(included <= units(quote.obj("companyEstimate")))
        val allowed = v.obj("resolution").strings("allowedPaymentFields")
        distinct(v.obj("resolution").array("allowedPaymentFields"))
        distinct(v.obj("eligibility").array("allowedPaymentFields"))
        distinct(v.obj("eligibility").array("limitations"))
        distinct(v.array("availableActions"))
        requirements(v.obj("resolution").objects("requirements"), v.obj("resolution").bool("amountEditable"), allowed)
        details(quote.obj("paymentDetails"))
        // Non-empty paymentDetails need recipientName among the resolution's allowed fields.
        require(quote.obj("paymentDetails").fields.isEmpty() || "recipientName" in allowed)
        // A fixed amount means the resolution's inputAmount equals the quote payee; a quote
        // inputAmount may exist only for an editable amount, and then equals payee.
        if (!v.obj("resolution").bool("amountEditable")) require(v.obj("resolution").get("inputAmount") == quote.get("payee"))
        require(quote.get("inputAmount") == ONull || (v.obj("resolution").bool("amountEditable") && quote.get("inputAmount") == quote.get("payee")))
        for (requirement in v.obj("resolution").objects("requirements")) {
            if (requirement.bool("required") && requirement.string("resolution") == "manual_review") {
                require(v.obj("review").bool("required"))
            }
        }
        // A required item blocks unless it is already met: amount is met when the quote
        // inputAmount equals payee, and recipient_name when paymentDetails holds recipientName. A
        // required item for any other field always blocks.
        val blockingRequirements = v.obj("resolution").objects("requirements").any {
            it.bool("required") && !(it.string("field") == "amount" && quote.get("inputAmount") == quote.get("payee")) &&
                !(it.string("field") == "recipient_name" && "recipientName" in quote.obj("paymentDetails").fields)
        }
        val quoteUpdate = v.nullableObject("quoteUpdate")
        if (quoteUpdate != null) operation(quoteUpdate)
        if (quoteUpdate != null) require(quoteUpdate.string("state") != "unresolved" || v.obj("review").bool("required"))
        // An update that is in_progress, unresolved or rejected means the current quote can't be
        // active or accepted.
        if (quoteUpdate != null && quoteUpdate.string("state") in setOf("in_progress", "unresolved", "rejected")) {
            require(quote.string("status") != "active" && !eligibility.bool("canAccept") && "accept_quote" !in v.strings("availableActions"))
        }
        // A completed update must name this quote's id and revision.
        if (quoteUpdate != null && quoteUpdate.string("state") == "completed") {
            require(quoteUpdate.get("quoteId") == quote.get("id") && quoteUpdate.get("quoteRevision") == quote.get("revision"))
        }
        // Any refresh reason forbids acceptance. && binds tighter than ||, so the first term is
        // non-empty details while eligibility does not allow recipientName. An expiresAt equal to
        // serverTime already counts as expired.
        val quoteNeedsRefresh = quote.obj("paymentDetails").fields.isNotEmpty() && "recipientName" !in eligibility.strings("allowedPaymentFields") ||
            eligibility.array("limitations").isNotEmpty() || v.obj("review").bool("required") ||
            blockingRequirements || quote.string("status") != "active" || quote.time("expiresAt") <= v.time("serverTime") ||
            eligibility.time("expiresAt") <= v.time("serverTime") || reservation != null || v.get("acceptedAt") != ONull
        if (quoteNeedsRefresh) require(!eligibility.bool("canAccept") && "accept_quote" !in v.strings("availableActions"))
        if ("accept_quote" in v.strings("availableActions")) require(eligibility.bool("canAccept"))
        // Under review only view_order may be offered; an empty action list also passes.
        if (v.obj("review").bool("required")) require(v.strings("availableActions").all { it == "view_order" })
        // With the check at the top of the reservation block, a consumed quote holds exactly when
        // a reservation exists, and it needs acceptedAt; any other status needs acceptedAt null.
        if (quote.string("status") == "consumed") require(reservation != null && v.get("acceptedAt") != ONull) else require(v.get("acceptedAt") == ONull)
        if (reservation != null) {
            // The reservation must equal companyMaxCost exactly and needs an authorizationRef.
            require(quote.string("status") == "consumed" && v.get("acceptedAt") != ONull &&
                reservation.get("amount") == quote.get("companyMaxCost") && treasury.get("authorizationRef") != ONull)
            val charge = reservation.nullableObject("actualDebit")
            val credit = reservation.nullableObject("providerCredit")
            // charged needs an actualDebit whose in-scope chargeEvidence carries the same amount,
            // no more than the reserved amount. Any other status has no debit, charge evidence,
            // provider credit or credit evidence.
            if (reservation.string("status") == "charged") {
                require(charge != null)
                val evidence = reservation.obj("chargeEvidence")
                money(charge, company = true)
                proof(evidence, v)
                require(evidence.get("amount") == charge && units(charge) <= units(reservation.obj("amount")))
            } else {
                require(charge == null && reservation.get("chargeEvidence") == ONull && credit == null && reservation.array("creditEvidence").isEmpty())
            }
            if (reservation.string("status") == "released") {
                proof(reservation.obj("releaseEvidence"), v)
            } else require(reservation.get("releaseEvidence") == ONull)
            // Credit evidence ids are unique, and each entry is positive and in scope.
            val credits = reservation.objects("creditEvidence")
            require(credits.map { it.string("id") }.distinct().size == credits.size)
            for (entry in credits) {
                money(entry.obj("amount"), company = true, positive = true)
                proof(entry, v)
            }
            val total = credits.fold(BigInteger.ZERO) { a, e -> a + units(e.obj("amount")) }
            if (credit != null) money(credit, company = true)
            // The credit total must equal providerCredit and stay within the debit: credits of 2
            // and 3 need providerCredit 5 and a debit of at least 5. With no credits,
            // providerCredit is absent or zero.
            if (total > BigInteger.ZERO) {
                require(credit != null && charge != null)
                require(units(credit) == total && total <= units(charge))
            } else {
                require(credit == null || units(credit) == BigInteger.ZERO)
            }
        }
        val payout = v.nullableObject("payout")
        // A payout needs a reservation. succeeded, failed and canceled need terminalEvidence with
        // the same status, other statuses none, and terminal evidence must be in scope and match
        // the quote payee and the merchant currency and country.
        if (payout != null) {
            require(reservation != null)
            val terminal = payout.nullableObject("terminalEvidence")
            if (payout.string("status") in setOf("succeeded", "failed", "canceled")) {
                require(terminal != null)
                require(terminal.get("status") == payout.get("status"))
            } else require(terminal == null)
            if (terminal != null) {
                proof(terminal, v)
                require(terminal.get("payee") == quote.get("payee") && terminal.get("currency") == quote.obj("merchant").get("currency") &&
                    terminal.get("country") == quote.obj("merchant").get("country"))
            }
        }
        // Refund ids are unique. A succeeded refund's amount equals its confirmationEvidence
        // amount, and that evidence must be an entry of the reservation's creditEvidence, so a
        // reservation must exist.
        val refunds = v.objects("refunds")
        require(refunds.map { it.string("id") }.distinct().size == refunds.size)
        for (refund in v.objects("refunds")) if (refund.string("status") == "succeeded") {
            val evidence = refund.obj("confirmationEvidence")
            require(refund.get("amount") == evidence.get("amount") && reservation != null && evidence in reservation.array("creditEvidence"))
        }
    }

    /**
     * id, clientRequestId and kind stay fixed. in_progress may become unresolved, completed or
     * rejected, and unresolved may become completed or rejected. Every other state stays as it is,
     * and a completed operation also keeps its quoteId and quoteRevision.
     */
    fun operationSuccessor(a: OObject, b: OObject) {
        for (name in listOf("id", "clientRequestId", "kind")) require(a.get(name) == b.get(name))
        val allowed = when (a.string("state")) {
            "in_progress" -> setOf("in_progress", "unresolved", "completed", "rejected")
            "unresolved" -> setOf("unresolved", "completed", "rejected")
            else -> setOf(a.string("state"))
        }
        require(b.string("state") in allowed)
        if (a.string("state") == "completed") require(a.get("quoteId") == b.get("quoteId") && a.get("quoteRevision") == b.get("quoteRevision"))
    }

    /**
     * Evidence ids are unique. A required review needs barrierId, reasonCode and at least one
     * evidence entry with that reasonCode; a review that isn't required has neither field and no
     * evidence.
     */
    fun review(v: OObject) {
        val evidence = v.objects("evidence")
        require(evidence.map { it.string("id") }.distinct().size == evidence.size)
        if (v.bool("required")) require(v.get("barrierId") != ONull && v.get("reasonCode") != ONull && evidence.any { it.get("reasonCode") == v.get("reasonCode") })
        else require(v.get("barrierId") == ONull && v.get("reasonCode") == ONull && evidence.isEmpty())
    }

    /**
     * After the Money shape check, company amounts must be USD with 18 decimals, and positive
     * amounts must have more than zero units.
     */
    fun money(m: OObject, company: Boolean = false, positive: Boolean = false) {
        OfficeShape.check(m, "Money")
        if (company) require(m.string("assetId") == "USD" && m.number("decimals") == 18L)
        if (positive) require(units(m) > BigInteger.ZERO)
    }

    /**
     * A native amount is a positive VND amount with 0 decimals.
     */
    fun native(m: OObject) {
        money(m, positive = true)
        require(m.string("assetId") == "VND" && m.number("decimals") == 0L)
    }

    /**
     * Expected evidence scope for order v: its id, spender organizationRef and provider
     * routeBindingRef.
     */
    private fun scope(v: OObject) = officeObject(
        "orderId" to v.get("id"),
        "organizationId" to v.obj("spender").get("organizationRef"),
        "routeBindingRef" to v.obj("provider").get("routeBindingRef"),
    )

    /**
     * Evidence is in scope only when its scope object equals the one built from the order.
     */
    private fun proof(e: OObject, v: OObject) = require(e.obj("scope") == scope(v))

    /**
     * A label passes the recipient check, has at most 80 scalars as OfficeUnicode.scalarCount
     * counts them, and at most 320 UTF-8 bytes.
     */
    private fun label(s: String) {
        OfficeUnicode.recipient(s)
        require(OfficeUnicode.scalarCount(s) <= 80 && s.toByteArray(Charsets.UTF_8).size <= 320)
    }

    /**
     * Any repeated element, compared by equality, fails.
     */
    private fun distinct(items: List<OValue>) = require(items.distinct().size == items.size)

    // Every entry of a must still be present, unchanged, in b
    private fun preserve(a: List<OObject>, b: List<OObject>) {
        // b's ids must also be unique, and b may hold extra entries that a lacks.
        val after = b.associateBy { it.string("id") }
        require(after.size == b.size && a.all { after[it.string("id")] == it })
    }

    /**
     * A review that wasn't required puts no limit on the next one; a required review must stay
     * required with the same barrierId and keep all its evidence.
     */
    fun reviewSuccessor(a: OObject, b: OObject) {
        if (!a.bool("required")) return
        require(b.bool("required") && a.get("barrierId") == b.get("barrierId"))
        preserve(a.objects("evidence"), b.objects("evidence"))
    }

    /**
     * Identical snapshots pass at once; otherwise rev must grow and the listed fields stay fixed.
     */
    fun resolutionSuccessor(a: OObject, b: OObject) {
        if (a == b) return
        require(rev(b) > rev(a))
        for (name in listOf("id", "operation", "organizationId", "subjectId", "environment", "clientRequestId", "context")) require(a.get(name) == b.get(name))
        reviewSuccessor(a.obj("review"), b.obj("review"))
        // tombstone, rejected and expired are final.
        if (a.bool("tombstone")) require(b.bool("tombstone"))
        if (a.string("status") in setOf("rejected", "expired")) require(a.get("status") == b.get("status"))
        // dispatchState only moves forward, and skips are allowed: not_dispatched, then
        // possible_dispatch, then response_recorded. Any other state may only become
        // response_recorded.
        val allowed = when (a.string("dispatchState")) {
            "not_dispatched" -> setOf("not_dispatched", "possible_dispatch", "response_recorded")
            "possible_dispatch" -> setOf("possible_dispatch", "response_recorded")
            else -> setOf("response_recorded")
        }
        require(b.string("dispatchState") in allowed)
        // A resolution may appear later, but two present resolutions must be equal.
        if (a.get("resolution") != ONull && b.get("resolution") != ONull) require(a.get("resolution") == b.get("resolution"))
    }

    /**
     * Both results are read through payload and must keep id and clientRequestId, with a growing
     * rev and a review that follows reviewSuccessor.
     */
    fun resultSuccessor(a: OObject, b: OObject) {
        if (a == b) return
        val oldPayload = payload(a)
        val newPayload = payload(b)
        require(oldPayload.get("id") == newPayload.get("id") && oldPayload.get("clientRequestId") == newPayload.get("clientRequestId") &&
            rev(newPayload) > rev(oldPayload))
        reviewSuccessor(oldPayload.obj("review"), newPayload.obj("review"))
        // A preparation may stay one or become an order. Its quoteOperation continues into the
        // next quoteOperation, or into the order's quoteUpdate, which must then be completed. A
        // tombstoned preparation must stay a tombstoned preparation.
        if (a.string("kind") == "preparation") {
            for (name in listOf("context", "spender", "customer", "provider")) require(oldPayload.get(name) == newPayload.get(name))
            operationSuccessor(oldPayload.obj("quoteOperation"), newPayload.obj(if (b.string("kind") == "preparation") "quoteOperation" else "quoteUpdate"))
            if (b.string("kind") == "order") require(newPayload.obj("quoteUpdate").string("state") == "completed")
            if (oldPayload.bool("tombstone")) require(b.string("kind") == "preparation" && newPayload.bool("tombstone"))
        } else {
            // An order can only be followed by an order with the same spender, customer and
            // provider references.
            require(b.string("kind") == "order" && identity(oldPayload) == identity(newPayload))
            val oldReservation = oldPayload.obj("treasury").nullableObject("reservation")
            val newReservation = newPayload.obj("treasury").nullableObject("reservation")
            if (oldReservation == null && oldPayload.get("acceptedAt") == ONull) {
                // Before acceptance, changed terms are only allowed through a completed requote
                if (frozenTerms(oldPayload) != frozenTerms(newPayload)) {
                    // Changed terms need no required review, a new quote id with a higher rev, a
                    // different termsHash, and a completed quoteUpdate naming the new quote.
                    require(!oldPayload.obj("review").bool("required"))
                    val update = newPayload.obj("quoteUpdate")
                    require(oldPayload.obj("quote").get("id") != newPayload.obj("quote").get("id") && rev(newPayload.obj("quote")) > rev(oldPayload.obj("quote")) &&
                        oldPayload.obj("quote").get("termsHash") != newPayload.obj("quote").get("termsHash") &&
                        update.string("state") == "completed" && update.get("quoteId") == newPayload.obj("quote").get("id"))
                }
            } else {
                // Once a reservation or acceptedAt exists, both snapshots need a reservation with
                // the same id and amount, and frozen terms, termsHash and acceptedAt may not
                // change. An acceptedAt without a reservation fails here.
                require(oldReservation != null && newReservation != null && oldReservation.get("id") == newReservation.get("id") && oldReservation.get("amount") == newReservation.get("amount") &&
                    frozenTerms(oldPayload) == frozenTerms(newPayload) && oldPayload.obj("quote").get("termsHash") == newPayload.obj("quote").get("termsHash") &&
                    oldPayload.get("acceptedAt") == newPayload.get("acceptedAt"))
                // held may become dispatch_uncertain, charged or released; dispatch_uncertain may
                // become charged or released; every other status is final.
                val allowedReservation = when (oldReservation.string("status")) {
                    "held" -> setOf("held", "dispatch_uncertain", "charged", "released")
                    "dispatch_uncertain" -> setOf("dispatch_uncertain", "charged", "released")
                    else -> setOf(oldReservation.string("status"))
                }
                require(newReservation.string("status") in allowedReservation)
                // Debit and charge evidence are fixed once set, as is release evidence, and
                // earlier credit evidence must remain.
                if (oldReservation.get("actualDebit") != ONull) require(oldReservation.get("actualDebit") == newReservation.get("actualDebit") && oldReservation.get("chargeEvidence") == newReservation.get("chargeEvidence"))
                if (oldReservation.get("releaseEvidence") != ONull) require(oldReservation.get("releaseEvidence") == newReservation.get("releaseEvidence"))
                preserve(oldReservation.objects("creditEvidence"), newReservation.objects("creditEvidence"))
            }
            val oldUpdate = oldPayload.nullableObject("quoteUpdate")
            val newUpdate = newPayload.nullableObject("quoteUpdate")
            if (oldUpdate != null && newUpdate != null && oldUpdate.get("clientRequestId") == newUpdate.get("clientRequestId")) operationSuccessor(oldUpdate, newUpdate)
            // A pending update must carry into the next snapshot, and operationSuccessor then
            // demands the same clientRequestId, so a new request can't replace it.
            if (oldUpdate != null && oldUpdate.string("state") in setOf("in_progress", "unresolved")) {
                require(newUpdate != null)
                operationSuccessor(oldUpdate, newUpdate)
            }
            val oldPayout = oldPayload.nullableObject("payout")
            // The next snapshot must still have a payout with the same id, and its status follows
            // the table. succeeded, failed and canceled are final and keep their terminalEvidence.
            if (oldPayout != null) {
                val newPayout = newPayload.obj("payout")
                require(oldPayout.get("id") == newPayout.get("id"))
                val allowedPayout = when (oldPayout.string("status")) {
                    "pending" -> setOf("pending", "succeeded", "failed", "canceled", "manual_review")
                    "reserved" -> setOf("reserved", "submitted", "pending", "succeeded", "failed", "canceled", "manual_review")
                    "submitted" -> setOf("submitted", "pending", "succeeded", "failed", "canceled", "manual_review")
                    "manual_review" -> setOf("manual_review", "succeeded", "failed", "canceled")
                    else -> setOf(oldPayout.string("status"))
                }
                require(newPayout.string("status") in allowedPayout)
                if (oldPayout.string("status") in setOf("succeeded", "failed", "canceled")) require(oldPayout.get("terminalEvidence") == newPayout.get("terminalEvidence"))
            }
            // Every earlier refund id must still exist, or requireNotNull throws; succeeded and
            // failed refunds must not change.
            val updatedRefunds = newPayload.objects("refunds").associateBy { it.string("id") }
            for (old in oldPayload.objects("refunds")) {
                val new = requireNotNull(updatedRefunds[old.string("id")])
                if (old.string("status") in setOf("succeeded", "failed")) require(old == new)
            }
        }
    }

    /**
     * Spender, customer and provider references that an order must keep across snapshots.
     */
    private fun identity(v: OObject) = listOf(
        v.obj("spender").get("subjectId"), v.obj("spender").get("organizationRef"),
        v.obj("customer").get("bindingRef"), v.obj("customer").get("complianceSubjectRef"),
        v.obj("provider").get("id"), v.obj("provider").get("environment"), v.obj("provider").get("routeBindingRef")
    )

    // Order terms that must not change once the quote is held, without the volatile quote fields
    internal fun frozenTerms(v: OObject): OObject {
        // termsHash and status are removed from the quote. Top-level keys other than the seven
        // listed plus quote and provider, such as review, treasury, payout, refunds, quoteUpdate
        // and acceptedAt, are left out, and provider keeps only four fields.
        val quote = OObject(v.obj("quote").fields - setOf("termsHash", "status"))
        return OObject(
            v.fields.filterKeys { it in setOf("id", "clientRequestId", "resolution", "context", "spender", "customer", "fundingMode") } +
                mapOf(
                    "quote" to quote,
                    "provider" to OObject(v.obj("provider").fields.filterKeys { it in setOf("id", "environment", "routeBindingRef", "routeRevision") }),
                ),
        )
    }

    // Capabilities that each limitation forbids
    private val blocked = mapOf(
        "provider_unavailable" to setOf("canResolve", "canQuote", "canAccept"),
        "spend_not_authorized" to setOf("canResolve", "canQuote", "canAccept"),
        "ambiguous_choice_labels" to setOf("canResolve", "canQuote", "canAccept"),
        "registered_qr_flow_unproved" to setOf("canQuote", "canAccept"),
        "execute_signing_unproved" to setOf("canAccept"),
        "enforceable_cost_bound_unproved" to setOf("canAccept"),
        "accounting_precision_unproved" to setOf("canAccept"),
        "unsupported_requirement" to setOf("canAccept"),
    )

    // Expected (category, type, resolution) for each requirement field
    private val tuples = mapOf(
        "recipient_name" to listOf("recipient", "text", "payment_details"),
        "amount" to listOf("payment", "amount", "quote_amount"),
        "compliance_eligibility" to listOf("customer", "unknown", "manual_review"),
        "unsupported_requirement" to listOf("unknown", "unknown", "manual_review"),
    )

    /**
     * Kind order selects the order object; any other kind selects preparation.
     */
    fun payload(result: OObject) = result.obj(if (result.string("kind") == "order") "order" else "preparation")

    /**
     * Orders get the full order checks. A preparation needs organizationId, subjectId and
     * environment that match its spender and provider, and a status equal to quote_ plus the
     * operation state, so quote_in_progress pairs with in_progress. A status without that prefix
     * is compared unchanged.
     */
    fun result(v: OObject) {
        if (v.string("kind") == "order") return order(v.obj("order"))
        val preparation = v.obj("preparation")
        review(preparation.obj("review"))
        operation(preparation.obj("quoteOperation"))
        require(preparation.get("organizationId") == preparation.obj("spender").get("organizationRef") &&
            preparation.get("subjectId") == preparation.obj("spender").get("subjectId") &&
            preparation.get("environment") == preparation.obj("provider").get("environment"))
        require(preparation.obj("quoteOperation").string("state") == preparation.string("status").removePrefix("quote_"))
        require(preparation.string("status") != "quote_unresolved" || preparation.obj("review").bool("required"))
    }
}
