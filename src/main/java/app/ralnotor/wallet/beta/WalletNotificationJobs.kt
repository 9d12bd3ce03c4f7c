/*
 * Schedules or cancels the two notification jobs, depending on settings and whether any wallet
 * profile has an address. A persisted periodic job every 15 minutes is kept while enabled. A
 * one-shot SOON job is added only when soon is true; it waits at least 10 seconds and backs off
 * exponentially from 30 seconds.
 */
package app.ralnotor.wallet.beta

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

internal object WalletNotificationJobs {
    const val PERIODIC = 50_401
    const val SOON = 50_402

    fun configure(context: Context, soon: Boolean = false) {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        val enabled = WalletNotifications(context).settings().enabled &&
            runCatching { WalletProfileStore(context).details().any { it.address != null } }.getOrDefault(false)
        if (!enabled) {
            scheduler.cancel(PERIODIC)
            scheduler.cancel(SOON)
            return
        }
        val service = WalletNotificationJobService::class.java
        val name = ComponentName(context, service)
        // Pending jobs are left as they are, so repeated calls don't reset their timing.
        if (scheduler.getPendingJob(PERIODIC) == null) {
            scheduler.schedule(
                JobInfo.Builder(PERIODIC, name)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60_000L)
                    .setPersisted(true)
                    .build(),
            )
        }
        if (soon && scheduler.getPendingJob(SOON) == null) {
            scheduler.schedule(
                JobInfo.Builder(SOON, name)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(10_000L)
                    .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build(),
            )
        }
    }
}
