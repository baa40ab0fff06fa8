package com.drarotia.withyouprovider

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.util.Log

/**
 * Schedules the drain on the OS's JobScheduler: a recurring job every 15 minutes as the
 * backstop, and scheduleNow() as the immediate kick (expedited where possible, a plain job
 * otherwise). Neither is scheduled again while it is still pending. Both need a network.
 */
object UploadScheduler {
  private const val TAG = "UploadScheduler"

  // Fixed job ids.
  const val JOB_NOW = 7101
  const val JOB_PERIODIC = 7102
  /**
   * 15 × 60 × 1000 = 900,000 ms, the shortest period JobScheduler accepts.
   */
  private const val PERIOD_MS = 15 * 60 * 1000L

  fun schedule(context: Context) {
    val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
    val component = ComponentName(context, UploadJobService::class.java)

    try {
      // Scheduling an existing id replaces that job, which would restart its period; the pending
      // check avoids that.
      if (scheduler.getPendingJob(JOB_PERIODIC) == null) {
        scheduler.schedule(
          JobInfo.Builder(JOB_PERIODIC, component)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(PERIOD_MS)
            .setPersisted(true)
            .build(),
        )
      }

      if (scheduler.getPendingJob(JOB_NOW) == null) scheduleNow(scheduler, component)
    } catch (e: RuntimeException) {
      // Scheduling failures are logged, not thrown.
      Log.w(TAG, "could not schedule the upload job", e)
    }
  }

  /**
   * Persisted jobs survive a reboot; this needs the RECEIVE_BOOT_COMPLETED permission.
   */
  private fun nowBuilder(component: ComponentName) =
    JobInfo.Builder(JOB_NOW, component)
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setPersisted(true)

  /**
   * The instant kick: tries an expedited job first and falls back to a plain job.
   */
  private fun scheduleNow(scheduler: JobScheduler, component: ComponentName) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Fall through to a plain job if the expedited one is rejected or not scheduled.
      val expedited = try {
        // An expedited job may be rejected with an exception or with RESULT_FAILURE; both lead to
        // a plain job.
        scheduler.schedule(nowBuilder(component).setExpedited(true).build())
      } catch (_: IllegalArgumentException) {
        JobScheduler.RESULT_FAILURE
      }
      if (expedited == JobScheduler.RESULT_SUCCESS) return
    }
    // Runs below Android S, or when the expedited job was not scheduled.
    scheduler.schedule(nowBuilder(component).build())
  }
}
