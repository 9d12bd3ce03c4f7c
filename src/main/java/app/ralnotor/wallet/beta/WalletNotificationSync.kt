/*
 * Runs one background pass over every stored wallet profile that has an address, checking a due
 * submitted transfer and then scanning transfer history for each. run hands the profiles to
 * scanNotificationProfiles with a liveness check and builds a per-profile context for scanProfile.
 * scanProfile inspects at most one journal entry, then drives the history scan through the
 * profile's notification state, and reports whether a retry is needed. A process-wide flag stops
 * passes from overlapping. close or thread interruption stops work between steps, and run closes
 * the reader and network when it ends.
 */
package app.ralnotor.wallet.beta

import android.content.Context
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

internal class WalletNotificationSync(
    private val context: Context,
    private val reader: TronPublicReader = TronGridReader(),
    private val network: WalletTransferNetwork = WalletNetwork()
) : AutoCloseable {
    private val cancelled = AtomicBoolean(false)
    private val history = WalletNotificationHistoryScan(reader)

    @Throws(IOException::class)
    fun run(): Boolean {
        // The flag lives in the companion, so a concurrent call from any instance returns true at
        // once without scanning.
        if (!running.compareAndSet(false, true)) return true
        return try {
            scanNotificationProfiles(
                profiles = WalletProfileStore(context).details().filter { it.address != null },
                active = {
                    !cancelled.get() &&
                        !Thread.currentThread().isInterrupted
                }
            ) { profile ->
                scanProfile(WalletProfileContext(rootWalletContext(context), profile.id))
            }
        } finally {
            // These run even when a profile scan throws, and the running flag is cleared only
            // after both clients are closed.
            reader.close()
            network.close()
            running.set(false)
        }
    }

    private fun scanProfile(profile: Context): Boolean {
        val notifications = WalletNotifications(profile)
        // A null scan skips this profile and requests no retry.
        val scan = notifications.begin() ?: return false
        // Beyond cancellation, work also stops once this scan is no longer current for the
        // profile's notifications.
        fun active() = !cancelled.get() &&
            !Thread.currentThread().isInterrupted &&
            notifications.current(scan)

        var retryNeeded = false
        val journal = TransferJournal(profile)
        try {
            val submitted = journal.read()
            notifications.observeSubmitted(submitted)
            // Only transfers owned by the scanned address and due at this moment are considered.
            val due = submitted
                .asSequence()
                .filter { it.owner == scan.address && it.inspectionDue(System.currentTimeMillis()) }
                .sortedWith(compareBy<SubmittedTransfer> {
                    // false sorts before true, so transfers that are neither historical nor
                    // acknowledged go first. Ties go to the earliest later-of attempt and check
                    // time: attemptedAt 100 with checkedAt 300 gives 300, which ranks after 200
                    // with 250.
                    it.historical || it.acknowledgedForContinuation
                }.thenBy { maxOf(it.attemptedAt, it.checkedAt) })
                .take(1)
                .toList()
            for (transfer in due) {
                if (!active()) return false
                // A null claim means this entry can't be claimed now, and it is skipped.
                val claimed = journal.claimInspection(
                    transfer.id,
                    System.currentTimeMillis()
                ) ?: continue
                val updated = inspectSubmittedTransfer(network, claimed)
                // The check is repeated after the network call so a cancelled or superseded scan
                // does not save the result.
                if (!active()) return false
                notifications.observeSubmitted(journal.save(updated))
                // A retry is requested only for a transfer that is still unresolved and neither
                // historical nor acknowledged.
                if (!updated.terminal && !updated.historical &&
                    !updated.acknowledgedForContinuation
                ) {
                    retryNeeded = true
                }
            }
        } catch (_: Exception) {
            // A failed inspection is retried on a later run; the history scan still proceeds.
            retryNeeded = true
        }
        // This runs even when inspection failed, and its own retry result is combined with the
        // inspection's.
        val historyRetryNeeded = history.scan(
            address = scan.address,
            active = ::active,
            state = { notifications.page(scan, it) },
            observe = { asset, previous, new ->
                notifications.observePage(scan, asset, previous, new)
            },
            reset = { notifications.resetPage(scan, it) }
        )
        return retryNeeded || historyRetryNeeded
    }

    override fun close() {
        // This makes every active check return false, ending the current pass at its next step.
        cancelled.set(true)
        reader.close()
        network.close()
    }

    private companion object {
        val running = AtomicBoolean(false)
    }
}
