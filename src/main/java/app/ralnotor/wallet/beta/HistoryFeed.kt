/*
 * Holds a paged transfer history and merges each fetched page into a sorted, de-duplicated window
 * of at most 1000 transfers, remembering which cursors were already fetched.
 */
package app.ralnotor.wallet.beta

internal data class HistoryFeed(
    val value: List<TronTransfer>? = null,
    val updatedAt: Long? = null,
    val error: WalletText? = null,
    val cursor: String? = null,
    val oldestTimestamp: Long? = null,
    val seenCursors: Set<String> = emptySet(),
    val limited: Boolean = false,
) {
    fun append(page: TronHistoryPage, now: Long, reset: Boolean = false): HistoryFeed {
        // A page with a cursor must carry an oldest timestamp and a cursor not fetched before; a
        // reset forgets earlier cursors.
        require(page.cursor == null || page.oldestTimestamp != null && page.cursor !in if (reset) emptySet() else seenCursors)
        // Unless resetting, a page's oldest timestamp must be no newer than the one already held.
        require(reset || oldestTimestamp == null || page.oldestTimestamp == null || page.oldestTimestamp <= oldestTimestamp)
        val current = if (reset) emptyList() else value.orEmpty()
        // Transfers repeated across overlapping pages are dropped before ordering by
        // transferOrder.
        val merged = (current + page.transfers).distinct().sortedWith(transferOrder)
        val seen = (if (reset) emptySet() else seenCursors) + listOfNotNull(page.cursor)
        val window = merged.take(1000)
        return HistoryFeed(
            window,
            now,
            cursor = page.cursor,
            oldestTimestamp = page.oldestTimestamp ?: if (reset) null else oldestTimestamp,
            seenCursors = seen,
            // Capped at 1000 transfers or 100 fetched pages while more pages remain.
            limited = merged.size > 1000 || page.cursor != null && (merged.size >= 1000 || seen.size >= 100),
        )
    }
}
