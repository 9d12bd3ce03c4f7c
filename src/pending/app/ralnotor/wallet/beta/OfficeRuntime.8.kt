package app.ralnotor.wallet.beta

import java.io.Closeable
import java.time.Instant

internal class OfficeRuntime(
    private val account: OfficeAccount,
    private val store: OfficeStore,
    private val now: () -> Instant,
    private val monotonic: () -> Long,
    private val changed: () -> Unit,
    private val profileState: OfficeProfileState? = null,
    private val blockedAcceptOrders: Set<String> = emptySet(),
) : Closeable {
    private var intent: OfficeIntent? = null
    private var selected: OObject? = null
    private var consent: OfficeConsentTicket? = null
    private var reviewProblem: String? = null
    private var actionFailed = false
    private var acceptSaved: OfficeAcceptIntent? = null
    private var nextReceipt: OfficeNextOrderReceipt? = null
    private var pendingAction: PendingAction? = null
    private var editedDraft: OfficeInputDraft? = null
    private var generation = 0L

    private enum class ActionKind { SCAN, QUOTE, REFRESH, REVIEW }

    private fun finishPendingAction() {
        val pending = pendingAction ?: return
        // A ticket already handed out means the action is waiting on its caller, so it is not
        // advanced again.
        if (pending.ready != null) return
        if (pending.kind == ActionKind.REVIEW && pending.reviewReadStarted) {
            finishReviewRead(pending)
            return
        }
        try {
            validatePendingAction(pending)
            if (pending.kind == ActionKind.REVIEW) {
                // This is set before the launch so the next call goes to finishReviewRead instead
                // of starting a second read.
                pending.reviewReadStarted = true
                launch { lease, cancel, gen ->
                    synchronized(this) { check(pendingAction === pending && active(gen, lease)) }
                    val saved = requireNotNull(pending.base)
                    readSaved(saved.localId, lease, cancel, gen)
                }
                return
            }
            if (pending.kind == ActionKind.SCAN) {
                val ticket = OfficeUiTicket(generation, selected).also { pending.ready = it }
                requireNotNull(pending.scanReady)(ticket)
                return
            }
            // QUOTE and REFRESH complete in one step and leave nothing pending. SCAN and REVIEW
            // stay pending until a second call.
            pendingAction = null
            if (pending.kind == ActionKind.QUOTE) quoteFresh(pending.amount, pending.recipient) else refreshFresh(pending.amount, pending.recipient)
        } catch (_: Exception) {
            pendingAction = null
            if (pending.kind == ActionKind.REVIEW) reviewProblem = "access_changed" else actionFailed = true
            changed()
        }
    }

    @Synchronized fun prepareReview(expected: OfficeIntent) {
        requestAction(ActionKind.REVIEW, "", "", expected)
    }

    /**
     * Any thrown check, including a missing snapshot field, becomes false instead of an error.
     */
    private fun canPrepareReview(base: OfficeIntent, lease: OfficeLease?): Boolean = try {
        require(lease != null && store.supportsAccept && base.subject == lease.identity.subjectId &&
            base.environment == lease.identity.environment)
        require(base.family == "quote" && base.snapshot?.string("kind") == "order" && acceptSaved == null &&
            base.orderId !in blockedAcceptOrders)
        val order = requireNotNull(base.snapshot).obj("order")
        require(order["acceptedAt"] == ONull && order.obj("treasury")["reservation"] == ONull && order["payout"] == ONull)
        true
    } catch (_: Throwable) { false }

    private fun reviewChoiceCompatible(original: OObject, current: OObject, lease: OfficeLease): Boolean = try {
        // The imported-profile requirement applies only when the choice changed; identical choices
        // skip it.
        if (original != current) {
            val profile = profileState?.view(lease)?.profile
            require(OfficeImportedProfileV2.isProfile(profile))
        }
        OfficeAcceptRules.reviewChoice(original, current)
        true
    } catch (_: Throwable) { false }

    private fun finishReviewRead(pending: PendingAction) {
        if (pendingAction !== pending) return
        // The pending action and the poll are cleared before any check, so every outcome below
        // ends this review, even an early return.
        pendingAction = null
        cancelPoll()
        try {
            // Any failure in this block, including an elapsed time outside 0..120_000 or a
            // negative one from a clock running backwards, lands in the catch as "access_changed".
            require(active(pending.generation, pending.lease) && monotonic() - pending.started in 0..120_000)
            val saved = requireNotNull(pending.base)
            val loaded = requireNotNull(intent)
            require(
                loaded.localId == saved.localId &&
                    loaded.rootKey == saved.rootKey &&
                    loaded.choice == saved.choice,
            )
            val base = requireNotNull(saved.snapshot).obj("order")
            val current = requireNotNull(loaded.snapshot).obj("order")
            // The checks run in a fixed order: changed terms first, then an expired or inactive
            // quote, then server-side blocks. Only the first failing reason is reported.
            if (
                OfficeProtocol.frozenTerms(base) != OfficeProtocol.frozenTerms(current) ||
                base.obj("quote")["termsHash"] != current.obj("quote")["termsHash"]
            ) {
                reviewProblem = "terms_changed"
                changed()
                return
            }
            val observation = nextReceipt
            require(
                observation != null &&
                    observation.matches(loaded, pending.lease, generation, monotonic()),
            )
            if (
                current.obj("quote").string("status") != "active" ||
                current.obj("quote").time("expiresAt") <= now()
            ) {
                reviewProblem = "quote_expired"
                changed()
                return
            }
            if (
                !current.obj("eligibility").bool("canAccept") ||
                "accept_quote" !in current.strings("availableActions") ||
                current.obj("review").bool("required")
            ) {
                reviewProblem = "server_blocked"
                changed()
                return
            }
            requireNotNull(reviewAccept())
            reviewProblem = null
        } catch (_: Exception) {
            reviewProblem = "access_changed"
            consent = null
        }
        changed()
    }

    @Synchronized fun inputDraft(): OfficeInputDraft? {
        val current = account.current() ?: return null
        val value = intent?.takeIf { it.subject == current.identity.subjectId && it.environment == current.identity.environment } ?: return null
        val base = officeInputDraft(value)
        // The session epoch is part of the key, so edits from an earlier epoch are dropped. For
        // example, epoch 3 and base key "abc" give "3:abc".
        val key = "${current.identity.sessionEpoch}:${base.key}"
        return editedDraft?.takeIf { it.key == key } ?: OfficeInputDraft(key, base.amount, base.recipient)
    }

    @Synchronized fun updateInputDraft(amount: String, recipient: String) {
        // Edits are ignored when there is no account, or when the intent belongs to another
        // subject or environment.
        val current = inputDraft() ?: return
        editedDraft = OfficeInputDraft(current.key, amount, recipient)
    }

    private fun inputs(resolution: OObject, choice: OObject, amountText: String, recipient: String): Pair<OValue, OObject> {
        // A payment field counts only if both the resolution and the choice's capabilities allow
        // it.
        val allowed = resolution.strings("allowedPaymentFields").intersect(choice.obj("capabilities").strings("paymentFields").toSet())
        val amount: OValue = if (amountText.isEmpty()) ONull else {
            // The amount must be 1 to 78 digits with no leading zero, so "0" and "0100" are
            // rejected. It is sent as whole VND units with decimals set to 0.
            require(resolution.bool("amountEditable") && Regex("[1-9][0-9]{0,77}").matches(amountText))
            officeObject("assetId" to OString("VND"), "units" to OString(amountText), "decimals" to ONumber("0"))
        }
        val details = if (recipient.isEmpty()) officeObject() else {
            require("recipientName" in allowed)
            OfficeUnicode.recipient(recipient)
            officeObject("recipientName" to OString(recipient))
        }
        // A required field other than amount or recipient_name throws, so the request is never
        // sent.
        for (requirement in resolution.objects("requirements").filter { it.bool("required") }) {
            when (requirement.string("field")) {
                "amount" -> require(amount != ONull)
                "recipient_name" -> require(details.fields.containsKey("recipientName"))
                else -> throw IllegalStateException("Manual review required")
            }
        }
        return amount to details
    }

    @Synchronized fun quote(amountText: String, recipient: String, expected: OfficeIntent? = null) {
        requestAction(ActionKind.QUOTE, amountText, recipient, expected)
    }

    private fun quoteFresh(amountText: String, recipient: String) {
        launch { lease, cancel, gen ->
            val (saved, choice) = synchronized(this@OfficeRuntime) {
                check(active(gen, lease))
                requireNotNull(intent) to freshChoice("canQuote", lease)
            }
            require(saved.family == "resolve")
            val operation = requireNotNull(saved.snapshot)
            require(operation.string("status") == "resolved" && !operation.obj("review").bool("required"))
            sameIdentity(saved.choice, choice)
            val resolution = operation.obj("resolution")
            val (amount, details) = inputs(resolution, choice, amountText, recipient)
            // A new quote uses this request id as both its root key and its request key.
            val request = OfficeIntent.key()
            val body = officeObject(
                "clientRequestId" to OString(request),
                "resolutionOperationId" to operation["id"],
                "resolutionId" to resolution["id"],
                "resolutionRevision" to resolution["revision"],
                "customerBindingRef" to choice.obj("customer")["bindingRef"],
                "customerBindingRevision" to choice.obj("customer")["bindingRevision"],
                "amount" to amount,
                "context" to binding(choice),
                "paymentDetails" to details,
                "organizationId" to OString(saved.organization),
            )
            start(OfficeIntent(OfficeIntent.key(), saved.subject, saved.environment, saved.organization, "quote", "quote", request, request, saved.localId, choice, body, OfficeIntent.fingerprint(OfficeProtocol.encode(body, "QuoteRequest"))), body, "/quotes", "QuoteRequest", "OrderRecoveryResult", lease, cancel, gen)
        }
    }

    @Synchronized fun refresh(amountText: String, recipient: String, expected: OfficeIntent? = null) {
        requestAction(ActionKind.REFRESH, amountText, recipient, expected)
    }

    private fun refreshFresh(amountText: String, recipient: String) {
        launch { lease, cancel, gen ->
            val (saved, choice) = synchronized(this@OfficeRuntime) {
                check(active(gen, lease))
                requireNotNull(intent) to freshChoice("canQuote", lease)
            }
            sameIdentity(saved.choice, choice)
            require(store.acceptFor(saved) == null && saved.orderId !in blockedAcceptOrders)
            val operation = requireNotNull(saved.snapshot)
            require(operation.string("kind") == "order")
            val order = operation.obj("order")
            require(
                order["acceptedAt"] == ONull &&
                    order.obj("treasury")["reservation"] == ONull &&
                    !order.obj("review").bool("required") &&
                    ("refresh_quote" in order.strings("availableActions") || "resolve_requirements" in order.strings("availableActions")) &&
                    order.nullableObject("quoteUpdate")?.string("state") !in setOf("in_progress", "unresolved"),
            )
            val (amount, details) = inputs(order.obj("resolution"), choice, amountText, recipient)
            val request = OfficeIntent.key()
            val body = officeObject(
                "quoteRequestId" to OString(request),
                "expectedOrderRevision" to order["revision"],
                "amount" to amount,
                "context" to binding(choice),
                "paymentDetails" to details,
                "organizationId" to OString(saved.organization),
            )
            // The saved root key is kept, so the refresh stays in the same chain as the original
            // quote.
            start(OfficeIntent(OfficeIntent.key(), saved.subject, saved.environment, saved.organization, "quote", "refresh", saved.rootKey, request, saved.parentResolution, choice, body, OfficeIntent.fingerprint(OfficeProtocol.encode(body, "RefreshRequest")), order.string("id"), snapshot = operation), body, "/${OfficeApi.escape(order.string("id"))}/quotes", "RefreshRequest", "OrderRecoveryResult", lease, cancel, gen, base = saved)
        }
    }

    /**
     * This throws on the first mismatch. Only the spender, customer and provider fields listed
     * here are compared.
     */
    private fun sameIdentity(left: OObject, right: OObject) {
        require(left.obj("spender")["subjectId"] == right.obj("spender")["subjectId"] && left.obj("spender")["organizationRef"] == right.obj("spender")["organizationRef"])
        for (name in listOf("bindingRef", "complianceSubjectRef")) require(left.obj("customer")[name] == right.obj("customer")[name])
        for (name in listOf("id", "environment", "routeBindingRef")) require(left.obj("provider")[name] == right.obj("provider")[name])
    }

}
