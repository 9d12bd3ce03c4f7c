/*
 * Merges the TRX and USDT transfer feeds into one history window and turns timestamps into day
 * headings. historyWindow trims the feeds to the range every paged feed has fully loaded, then
 * sorts rows with transferOrder.
 */
package app.ralnotor.wallet.beta

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Newest first; equal timestamps fall back to txId, asset, sender, receiver and units, so the
 * order does not depend on feed order.
 */
internal val transferOrder: Comparator<TronTransfer> = compareByDescending<TronTransfer> { it.timestamp }
    .thenBy { it.txId }
    .thenBy { it.asset.name }
    .thenBy { it.from }
    .thenBy { it.to }
    .thenBy { it.units }

internal fun historyWindow(
    trx: HistoryFeed,
    usdt: HistoryFeed,
    filter: TronAsset? = null,
): HistoryWindow {
    val feeds = listOf(TronAsset.TRX to trx, TronAsset.USDT to usdt)
        .filter { (asset, _) -> filter == null || filter == asset }
    // If any selected feed has not loaded, rows stay empty and ready is false rather than showing
    // a partial merge.
    val coherent = feeds.all { (_, feed) -> feed.value != null }
    // Feeds with more pages only cover history down to their oldest loaded transfer;
    // the window reaches back to the newest of those bounds.
    val paged = feeds.filter { (_, feed) -> feed.cursor != null || feed.limited }
    // With no paged feeds this is Long.MIN_VALUE, which keeps every row; e.g. TRX oldest 1000 and
    // USDT oldest 1500 gives 1500, dropping TRX rows at or below it.
    val asOfEpochMs = paged.maxOfOrNull { (_, feed) -> feed.oldestTimestamp ?: Long.MAX_VALUE } ?: Long.MIN_VALUE
    val boundary = paged.filter { (_, feed) -> (feed.oldestTimestamp ?: Long.MAX_VALUE) == asOfEpochMs }
    val capped = boundary.any { (_, feed) -> feed.limited }
    // nextAsset is the first boundary feed in TRX, USDT order; it stays null while any boundary
    // feed is limited or a feed is unloaded.
    val nextAsset = if (coherent && !capped) boundary.firstOrNull()?.first else null
    return HistoryWindow(
        rows = if (coherent) {
            feeds.flatMap { (_, feed) -> feed.value.orEmpty() }
                .distinct()
                .filter { it.timestamp > asOfEpochMs }
                .sortedWith(transferOrder)
        } else {
            emptyList()
        },
        ready = coherent,
        boundary = asOfEpochMs,
        nextAsset = nextAsset,
        hasMore = paged.isNotEmpty(),
        limited = capped,
    )
}

internal fun historyDate(timestamp: Long, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
    Instant.ofEpochMilli(timestamp).atZone(zone).toLocalDate()

internal fun formatHistoryDate(
    date: LocalDate,
    today: LocalDate,
    locale: Locale,
    todayLabel: String,
    yesterdayLabel: String,
): String = when (date) {
    today -> todayLabel
    today.minusDays(1) -> yesterdayLabel
    else -> date.format(DateTimeFormatter.ofPattern("d MMM yyyy", locale))
}

@Composable
internal fun historyDateLabel(date: LocalDate, today: LocalDate = LocalDate.now()): String {
    val locale = LocalConfiguration.current.locales[0]
    return formatHistoryDate(
        date = date,
        today = today,
        locale = locale,
        todayLabel = stringResource(R.string.today_5397d),
        yesterdayLabel = stringResource(R.string.yesterday_abeeb),
    )
}
