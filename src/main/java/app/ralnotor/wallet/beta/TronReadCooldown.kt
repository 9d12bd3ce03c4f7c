/*
 * Holds one wallet-wide read deadline on the elapsed clock and refuses reads until it passes.
 * Callers run checkAdmission before a read. When a server limits them, limited turns the
 * retryAfter value into a delay, extends the deadline and returns the exception to throw.
 */
package app.ralnotor.wallet.beta

import android.os.SystemClock
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** Keeps the longest wallet-wide server cooldown and refuses reads until it has passed. */
internal class TronReadCooldown(
    private val elapsed: () -> Long = SystemClock::elapsedRealtime,
    private val wallTime: () -> Long = System::currentTimeMillis
) {
    private var until = 0L

    @Synchronized
    fun remainingMillis(): Long = (until - elapsed()).coerceAtLeast(0L)

    fun checkAdmission() {
        val remaining = remainingMillis()
        if (remaining > 0L) throw TronReadBusyException(remaining)
    }

    @Synchronized
    fun limited(retryAfter: String?): TronReadBusyException {
        // maxOf keeps the later deadline, so a shorter retryAfter value never cuts an existing
        // cooldown short.
        until = maxOf(until, elapsed() + retryAfterMillis(retryAfter, wallTime()))
        return TronReadBusyException(remainingMillis())
    }

    companion object {
        val shared = TronReadCooldown()
        private const val DEFAULT_DELAY_MS = 30_000L
        const val MAX_DELAY_MS = 60 * 60_000L

        internal fun retryAfterMillis(header: String?, now: Long): Long {
            val value = header?.trim()
            if (value.isNullOrEmpty() || value.length > 128) return DEFAULT_DELAY_MS
            // All-digit values are seconds clamped to 1..3600, so "0" gives 1000 ms and "99999"
            // gives the one-hour cap; digits too long for a Long also give the cap.
            if (value.all { it in '0'..'9' }) {
                return value.toLongOrNull()?.coerceIn(1L, MAX_DELAY_MS / 1_000L)?.times(1_000L)
                    ?: MAX_DELAY_MS
            }
            // Any other value is read as an RFC 1123 date and measured against wall time; text
            // that does not parse falls back to 30 seconds.
            return runCatching {
                ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli()
            }.getOrNull()
                ?.let { (it - now).coerceIn(1_000L, MAX_DELAY_MS) }
                ?: DEFAULT_DELAY_MS
        }
    }
}
