/*
 * JobScheduler service that runs one WalletNotificationSync per started job on a single-thread
 * executor and reports the outcome on the main thread. onStartJob records each job in jobs by its
 * id. The finish callback acts only if that entry still holds the same sync, so a stopped job is
 * not finished again. Only the SOON job asks to be rescheduled, and only while notifications are
 * enabled.
 */
package app.ralnotor.wallet.beta

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.Future

class WalletNotificationJobService : JobService() {
    private data class Running(val sync: WalletNotificationSync, val future: Future<*>)

    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private val jobs = mutableMapOf<Int, Running>()

    override fun onStartJob(params: JobParameters): Boolean {
        val sync = WalletNotificationSync(applicationContext)
        val future = executor.submit {
            // A failed sync counts as completed.
            val completed = runCatching { sync.run() }.getOrElse { true }
            handler.post {
                val current = jobs[params.jobId]
                // Identity check: onStopJob or a newer start with the same id may have removed or
                // replaced this entry.
                if (current?.sync !== sync) return@post
                jobs.remove(params.jobId)
                val more = completed && params.jobId == WalletNotificationJobs.SOON &&
                    WalletNotifications(applicationContext).settings().enabled
                jobFinished(params, more)
            }
        }
        jobs[params.jobId] = Running(sync, future)
        /**
         * Returning true keeps the job open until jobFinished is called from the posted callback.
         */
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        jobs.remove(params.jobId)?.run {
            sync.close()
            future.cancel(true)
        }
        return params.jobId == WalletNotificationJobs.SOON &&
            WalletNotifications(applicationContext).settings().enabled
    }

    override fun onDestroy() {
        jobs.values.forEach {
            it.sync.close()
            it.future.cancel(true)
        }
        jobs.clear()
        executor.shutdownNow()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
