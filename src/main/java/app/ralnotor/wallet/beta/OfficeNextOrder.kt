/*
 * Turns a stored intent row into a history id and a status label. Resolve rows read their snapshot
 * directly, while other families unwrap it through OfficeProtocol.payload first; the id prefers
 * orderId, then the payload id, then localId.
 */
package app.ralnotor.wallet.beta

internal fun officeHistoryId(row: OfficeIntent): String = row.orderId ?: row.snapshot
    ?.let { if (row.family == "resolve") it else OfficeProtocol.payload(it) }
    ?.string("id") ?: row.localId

internal fun officeHistoryStatus(row: OfficeIntent): String {
    val snapshot = row.snapshot ?: return "unconfirmed"
    val payload = if (row.family == "resolve") snapshot else OfficeProtocol.payload(snapshot)
    val status = if (row.family == "resolve" || snapshot.string("kind") == "preparation") {
        payload.string("status")
    } else {
        "quote:" + payload.obj("quote").string("status") +
            " / payout:" + (payload.nullableObject("payout")?.string("status") ?: "none") +
            " / reservation:" + (payload.obj("treasury").nullableObject("reservation")
            ?.string("status") ?: "none")
    }
    // Order snapshots join three statuses, e.g. "quote:consumed / payout:none / reservation:held",
    // and a required review prefixes "review_required / "; a null status becomes "unconfirmed".
    return (if (payload.obj("review").bool("required")) "review_required / $status" else status)
        ?: "unconfirmed"
}
