/*
 * Runs wallet notification syncs on one background thread, driven by a tick on the main looper
 * every 30 seconds while active. Each tick starts a new WalletNotificationSync only when the last
 * one is done and notifications are enabled, then reposts itself. start and stop also reconfigure
 * the scheduled jobs, and stop asks for the SOON job. close ends everything and shuts down the
 * executor, so nothing can run after it.
 */
package app.ralnotor.wallet.beta

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal class WalletNotificationForeground(
    private val context: Context,
) : AutoCloseable {
    private val handler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private var active = false
    private var sync: WalletNotificationSync? = null
    private var future: Future<*>? = null
    private val tick = object : Runnable {
        override fun run() {
            if (!active) return
            // Starts a new sync only once the previous one has finished.
            if (future?.isDone != false && WalletNotifications(context).settings().enabled) {
                val sync = WalletNotificationSync(context)
                this@WalletNotificationForeground.sync = sync
                future = executor.submit { runCatching { sync.run() } }
            }
            handler.postDelayed(this, 30_000L)
        }
    }

    fun start() {
        if (active) return
        active = true
        WalletNotificationJobs.configure(context)
        handler.post(tick)
    }

    fun refresh() {
        if (!active) return
        // Removing the pending tick before posting keeps one self-rescheduling chain rather than
        // two running side by side.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun stop() {
        active = false
        handler.removeCallbacksAndMessages(null)
        sync?.close()
        future?.cancel(true)
        sync = null
        future = null
        WalletNotificationJobs.configure(context, soon = true)
    }

    override fun close() {
        stop()
        executor.shutdownNow()
    }
}
