package app.ralnotor.wallet.beta

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * Process-wide gate for the public Tron reads: one request at a time, in arrival order. A waiting
 * caller keeps checking for cancellation, and a cooldown that began while it waited refuses it.
 */
internal class TronReadAdmission {
    private val lock = ReentrantLock(true)

    fun <T> read(cooldown: TronReadCooldown, checkCancelled: () -> Unit, block: () -> T): T {
        while (true) {
            checkCancelled()
            val admitted = try {
                lock.tryLock(100, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                throw CancellationException()
            }
            if (admitted) break
        }
        try {
            cooldown.checkAdmission()
            return block()
        } finally {
            lock.unlock()
        }
    }

    companion object {
        val shared = TronReadAdmission()
    }
}
