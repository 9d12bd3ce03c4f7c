/*
 * Reads each TronAsset's history in pages keyed by a cursor, and reports whether work remains. For
 * each asset, scan takes the cursor from state, fetches a page, passes it to observe, and then
 * reads the cursor from state again. The result is waiting when a cursor is still set after three
 * rounds or a read fails. scanNotificationProfiles runs scan over several profiles and combines
 * their results.
 */
package app.ralnotor.wallet.beta

import java.util.concurrent.CancellationException

internal class WalletNotificationHistoryScan(private val reader: TronPublicReader) {
    /**
     * Once the reader signals a halt, every later scan returns true at once without reading.
     */
    private var halted = false

    fun scan(
        address: String,
        active: () -> Boolean,
        state: (TronAsset) -> NotificationPage,
        observe: (TronAsset, NotificationPage, TronHistoryPage) -> Unit,
        reset: (TronAsset) -> Unit,
    ): Boolean {
        if (halted) return true
        var waiting = false
        TronAsset.entries.forEach { asset ->
            try {
                // Reads at most three pages per asset in one pass.
                for (round in 0 until 3) {
                    if (!active()) return false
                    val current = state(asset)
                    val page = reader.historyPage(address, asset, current.cursor)
                    // Checked again after the read, so a page fetched after deactivation is never
                    // observed.
                    if (!active()) return false
                    observe(asset, current, page)
                    if (state(asset).cursor == null) break
                }
                if (state(asset).cursor != null) waiting = true
            } catch (failure: TronReadHaltedException) {
                halted = true
                return true
            } catch (failure: CancellationException) {
                return false
            } catch (failure: Exception) {
                // Other failures reset only this asset, and the loop moves on to the next one.
                reset(asset)
                waiting = true
            }
        }
        return waiting
    }
}

internal fun <T> scanNotificationProfiles(
    profiles: List<T>,
    active: () -> Boolean,
    scan: (T) -> Boolean,
): Boolean {
    var waiting = false
    for (profile in profiles) {
        if (!active()) break
        // scan is called before waiting is checked, so each profile is still scanned after one
        // reports waiting.
        if (scan(profile) || waiting) waiting = true
    }
    return waiting
}
