package app.ralnotor.wallet.beta

internal object OfficeHistoryCapacity {
    const val MAX_ROWS: Int = 100

    /* Counts and inserts inside one transaction; throws OfficeHistoryFull when the history is at capacity. */
    fun insert(
        transaction: (() -> Boolean) -> Boolean,
        count: () -> Long,
        insert: () -> Unit
    ) {
        // A false result from the transaction, for any reason, raises OfficeHistoryFull.
        if (!transaction {
            val stored = count()
            // A negative count throws IllegalArgumentException, not OfficeHistoryFull.
            require(stored >= 0)
            // With 100 rows stored, the 101st insert is refused.
            if (stored >= MAX_ROWS) false
            else { insert(); true }
        }) throw OfficeHistoryFull()
    }
}
