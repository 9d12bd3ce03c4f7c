/*
 * Checks a stored office intent row against a saved accept intent and throws when identity fields
 * differ or the order snapshot is in a disallowed state.
 */
package app.ralnotor.wallet.beta

internal object OfficeAcceptHistory {
    fun validate(row: OfficeIntent, saved: OfficeAcceptIntent) {
        require(
            row.subject == saved.subject &&
                row.environment == saved.environment &&
                row.organization == saved.organization &&
                row.orderId == saved.orderId &&
                row.rootKey == saved.rootKey,
        )
        // A row without a snapshot passes on identity alone.
        val snapshot = row.snapshot ?: return
        OfficeStoredValidation.snapshot(row, snapshot)
        require(row.family == "quote" && snapshot.string("kind") == "order")
        val order = snapshot.obj("order")
        // The same local row, or an order already accepted, is checked against the saved snapshot
        // and needs nothing more.
        if (row.localId == saved.localId || order.get("acceptedAt") != ONull) {
            saved.checkSnapshot(snapshot)
            return
        }
        OfficeProtocol.resultSuccessor(snapshot, saved.baseline)
        // Otherwise the order must still hold no reservation, payout or refund.
        require(
            order.obj("treasury").get("reservation") == ONull &&
                order.get("payout") == ONull &&
                order.array("refunds").isEmpty(),
        )
    }
}
