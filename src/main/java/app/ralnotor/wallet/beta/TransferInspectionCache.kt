/*
 * Serializes /inspect calls and caches their outcomes briefly. Under one fair lock, request
 * returns a fresh cached result or the shared busy backoff, or else becomes the single active
 * Flight or waits on the condition. The network call runs outside the lock, and then its outcome
 * is stored and all waiters are signalled.
 */
package app.ralnotor.wallet.beta

import android.os.SystemClock
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONObject

class TransferInspectionCache(
    private val clock: () -> Long = System::currentTimeMillis,
    private val elapsed: () -> Long = SystemClock::elapsedRealtime
) {
    private val lock = ReentrantLock(true)
    private val changed = lock.newCondition()
    private val entries = LinkedHashMap<String, Cached>()
    private var active: Flight? = null
    private var serviceBackoff: Cached? = null

    // Only one inspection runs at a time; callers for the same transfer wait for its result.
    fun request(network: WalletTransferNetwork, entry: SubmittedTransfer): TransferInspectionResponse {
        val key = entry.id + entry.signature
        val flight: Flight
        lock.lockInterruptibly()
        try {
            while (true) {
                // until uses the elapsed clock, so wall-clock changes do not affect expiry.
                val cached = entries[key]?.takeIf { elapsed() < it.until }
                if (cached != null) return cached.response()
                val backoff = serviceBackoff?.takeIf { elapsed() < it.until }
                // While the service is marked busy, every key gets that stored failure, which
                // response rethrows.
                if (backoff != null) return backoff.response()
                val current = active
                if (current == null) {
                    flight = Flight(key, clock())
                    active = flight
                    break
                }
                if (current.key == key) {
                    while (!current.done) changed.await()
                    // A cancelled flight leaves completed null, so this caller loops and may start
                    // its own request.
                    current.completed?.let { return it.response() }
                } else {
                    // Another transfer is in flight; wait for any signal and recheck.
                    changed.await()
                }
            }
        } finally {
            lock.unlock()
        }

        val result = runCatching { network.request("/inspect", entry.payload()).toString() }
        val cancelled = Thread.currentThread().isInterrupted ||
            result.exceptionOrNull() is InterruptedException ||
            result.exceptionOrNull() is CancellationException
        // An interrupt during a successful call still turns the result into a failure that is not
        // cached.
        val finalResult = if (cancelled && result.isSuccess) {
            Result.failure(InterruptedException("Inspection cancelled"))
        } else result
        // Example: a busy hint of 500 ms becomes 1 s and two hours becomes one hour; success lasts
        // 8 s, other failures 30 s.
        val ttl = when {
            finalResult.exceptionOrNull() is WalletServiceBusyException -> {
                (finalResult.exceptionOrNull() as WalletServiceBusyException).retryAfterMillis.coerceIn(1_000L, 3_600_000L)
            }
            finalResult.isSuccess -> 8_000L
            else -> 30_000L
        }
        val cached = Cached(elapsed() + ttl, flight.requestedAt, finalResult)
        lock.withLock {
            if (!cancelled) {
                entries.remove(key)
                // Removing first moves the key to the end, so the first key is the oldest and at
                // most 8 entries remain.
                if (entries.size >= 8) entries.remove(entries.keys.first())
                entries[key] = cached
                flight.completed = cached
                if (finalResult.exceptionOrNull() is WalletServiceBusyException) {
                    serviceBackoff = cached
                }
            }
            // Runs even when cancelled, so waiters are not left blocked on a finished flight.
            flight.done = true
            active = null
            changed.signalAll()
        }
        return cached.response()
    }

    private fun Cached.response(): TransferInspectionResponse {
        return TransferInspectionResponse(JSONObject(result.getOrThrow()), requestedAt)
    }

    private data class Cached(val until: Long, val requestedAt: Long, val result: Result<String>)

    private class Flight(val key: String, val requestedAt: Long) {
        var done = false
        var completed: Cached? = null
    }

}
