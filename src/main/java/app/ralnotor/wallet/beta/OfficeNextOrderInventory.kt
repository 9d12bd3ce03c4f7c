/*
 * Captures one subject's and environment's stored intents, checks them, and decides whether a next
 * order may start. capture validates every row and its accept record before building the
 * inventory. block walks the latest row of each lineage through clearLineage, which sends
 * financial rows to settled and lets matching unresolved resolutions be deferred. The blocked set
 * of order ids is passed through every check, so ids in it mark those rows as financial.
 */
package app.ralnotor.wallet.beta

internal class OfficeNextOrderInventory private constructor(
    val rows: List<OfficeIntent>,
    private val accepts: Map<String, OfficeAcceptIntent>,
) {
    // First row of each family, organization and lineage root.
    private val latest = rows
        .asSequence()
        .distinctBy { listOf(it.family, it.organization, it.rootKey) }
        .toList()

    companion object {
        // Throws IllegalArgumentException on too many rows, a repeated localId, a row from another
        // subject or environment, or an accept record whose organization, orderId or rootKey
        // disagrees with its row.
        fun capture(store: OfficeStore, subject: String, environment: String): OfficeNextOrderInventory {
            val rows = store.list(subject, environment).toList()
            require(
                rows.size <= OfficeHistoryCapacity.MAX_ROWS &&
                    rows.map(OfficeIntent::localId).distinct().size == rows.size
            )
            val accepts = linkedMapOf<String, OfficeAcceptIntent>()
            rows.forEach { row ->
                require(row.subject == subject && row.environment == environment)
                OfficeShape.check(row.choice, "ContextChoice")
                row.snapshot?.let { OfficeStoredValidation.snapshot(row, it) }
                // Rows without an accept record are still validated, but they add nothing to
                // accepts.
                val accept = store.acceptFor(row) ?: return@forEach
                require(
                    accept.subject == subject &&
                        accept.environment == environment &&
                        accept.organization == row.organization &&
                        accept.orderId == row.orderId &&
                        accept.rootKey == row.rootKey
                )
                OfficeAcceptHistory.validate(row, accept)
                accepts[row.localId] = accept
            }
            return OfficeNextOrderInventory(rows, accepts)
        }

        // Compares every listed column, so a row with the same localId but a different version or
        // snapshot is not the same.
        fun same(left: OfficeIntent, right: OfficeIntent): Boolean =
            left.localId == right.localId && left.version == right.version &&
                left.snapshot == right.snapshot &&
                left.subject == right.subject &&
                left.environment == right.environment &&
                left.organization == right.organization &&
                left.family == right.family &&
                left.kind == right.kind &&
                left.rootKey == right.rootKey &&
                left.requestKey == right.requestKey &&
                left.parentResolution == right.parentResolution &&
                left.choice == right.choice &&
                left.request == right.request &&
                left.fingerprint == right.fingerprint &&
                left.orderId == right.orderId &&
                left.attempted == right.attempted &&
                left.baseline == right.baseline
    }

    /**
     * Financial means the row has an accept record, its orderId is in blocked, or it is a quote
     * order snapshot whose order was accepted or holds a reservation; a null snapshot gives false.
     */
    fun financial(row: OfficeIntent, blocked: Set<String>): Boolean =
        accepts.containsKey(row.localId) || row.orderId in blocked ||
            row.snapshot?.takeIf { row.family == "quote" && it.string("kind") == "order" }
                ?.obj("order")?.let { order ->
                    order["acceptedAt"] !is ONull || order.obj("treasury")["reservation"] !is ONull
                } == true

    fun hasFinancial(blocked: Set<String>): Boolean = latest.any { financial(it, blocked) }

    /**
     * True only when exactly one captured row has this localId and that row equals expected in
     * every field.
     */
    fun sameCurrent(expected: OfficeIntent): Boolean =
        rows.singleOrNull { it.localId == expected.localId }?.let { same(it, expected) } == true

    /**
     * Any failed require, missing key or validation error makes runCatching yield false, so true
     * means every check below passed.
     */
    fun settled(row: OfficeIntent): Boolean = runCatching {
        val accept = requireNotNull(accepts[row.localId])
        require(accept.attempted && accept.localId == row.localId)
        val snapshot = requireNotNull(row.snapshot)
        require(row.family == "quote" && snapshot.string("kind") == "order")
        accept.checkSnapshot(snapshot)
        val order = snapshot.obj("order")
        OfficeProtocol.validate(order, "OrderSnapshot")
        val reservation = order.obj("treasury").obj("reservation")
        val payout = order.obj("payout")
        // A settled order was accepted, consumed its quote, needs no review, has no refunds, and
        // has no quote update that is in progress or unresolved.
        require(order["acceptedAt"] !is ONull && order.obj("quote").string("status") == "consumed")
        require(!order.obj("review").bool("required") && order.array("refunds").isEmpty())
        require(order.nullableObject("quoteUpdate")?.string("state") !in setOf("in_progress", "unresolved"))
        // A held reservation is enough, but a charged one must also carry an actual debit and
        // authoritative charge evidence.
        require(reservation.string("status") in setOf("held", "charged"))
        require(
            reservation.string("status") != "charged" ||
                (reservation["actualDebit"] !is ONull &&
                    reservation.obj("chargeEvidence").string("kind") == "authoritative_charge")
        )
        require(reservation["providerCredit"] is ONull && reservation.array("creditEvidence").isEmpty())
        require(
            payout.string("status") == "succeeded" &&
                payout.obj("terminalEvidence").string("status") == "succeeded"
        )
        true
    }.getOrDefault(false)

    /**
     * Only a current, non-financial, unresolved resolve row with no order and no resolution
     * qualifies, and only while no quote row in its organization names it as parent or shares its
     * rootKey.
     */
    fun deferrableResolution(row: OfficeIntent, blocked: Set<String>): Boolean = runCatching {
        require(sameCurrent(row) && row.family == "resolve" && row.orderId == null && !financial(row, blocked))
        val snapshot = requireNotNull(row.snapshot)
        OfficeStoredValidation.snapshot(row, snapshot)
        require(snapshot.string("status") == "unresolved" && snapshot.nullableObject("resolution") == null)
        rows.none {
            it.family == "quote" && it.organization == row.organization &&
                (it.parentResolution == row.localId || it.rootKey == row.rootKey)
        }
    }.getOrDefault(false)

    /**
     * Financial rows must be settled; any other row must need no review and be terminal for its
     * kind. The return inside runCatching returns from clearLineage itself.
     */
    private fun clearLineage(row: OfficeIntent, blocked: Set<String>): Boolean = runCatching {
        if (financial(row, blocked)) return settled(row)
        val snapshot = requireNotNull(row.snapshot)
        val payload = if (row.family == "resolve") snapshot else OfficeProtocol.payload(snapshot)
        require(!payload.obj("review").bool("required"))
        if (row.family == "resolve") {
            require(snapshot.string("status") in setOf("resolved", "rejected", "expired"))
        } else if (snapshot.string("kind") == "preparation") {
            require(payload.string("status") == "quote_rejected")
        } else {
            // A non-preparation quote must never have been accepted, reserved, paid out or
            // refunded.
            require(
                payload["acceptedAt"] is ONull &&
                    payload.obj("treasury")["reservation"] is ONull &&
                    payload["payout"] is ONull && payload.array("refunds").isEmpty()
            )
            require(payload.nullableObject("quoteUpdate")?.string("state") !in setOf("in_progress", "unresolved"))
        }
        true
    }.getOrDefault(false)

    /**
     * Returns UNSETTLED at the first latest row that fails clearLineage unless it equals an entry
     * of deferred and is still deferrable.
     */
    fun block(blocked: Set<String>, deferred: List<OfficeIntent> = emptyList()): OfficeNextOrderBlock {
        latest.forEach { row ->
            if (!clearLineage(row, blocked)) {
                if (deferred.any { same(it, row) } && deferrableResolution(row, blocked)) return@forEach
                return OfficeNextOrderBlock.UNSETTLED
            }
        }
        // The size is checked only after every lineage passes: 99 rows gives HISTORY_FULL and 98
        // gives READY.
        return if (rows.size > 98) OfficeNextOrderBlock.HISTORY_FULL else OfficeNextOrderBlock.READY
    }

    fun newQrBlock(blocked: Set<String>): OfficeNextOrderBlock = block(
        blocked,
        rows.filter { deferrableResolution(it, blocked) },
    )
}
