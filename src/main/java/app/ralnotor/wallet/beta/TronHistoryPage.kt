package app.ralnotor.wallet.beta

/**
 * cursor is the next page's cursor, or null on the last page; oldestTimestamp is the last block
 * time on the page, or null when the page is empty.
 */
data class TronHistoryPage(
    val transfers: List<TronTransfer>,
    val cursor: String?,
    val oldestTimestamp: Long?,
)
