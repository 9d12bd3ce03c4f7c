/*
 * Immutable state of one history view: its rows, loading and paging flags.
 */
package app.ralnotor.wallet.beta

internal data class HistoryWindow(
    val rows: List<TronTransfer>,
    val ready: Boolean,
    val boundary: Long,
    val nextAsset: TronAsset?,
    val hasMore: Boolean,
    val limited: Boolean,
)
