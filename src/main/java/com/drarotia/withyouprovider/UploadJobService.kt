package com.drarotia.withyouprovider

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener

/**
 * Runs the upload drain as a headless JS task inside a JobService. The job is finished when
 * the JS task reports that it is done.
 */
class UploadJobService : JobService(), HeadlessJsTaskEventListener {

  private val main = Handler(Looper.getMainLooper())
  /**
   * Maps headless task ids to their jobs. It is only touched on the main thread.
   */
  private val jobs = mutableMapOf<Int, JobParameters>()
  private var taskContext: HeadlessJsTaskContext? = null

  override fun onStartJob(params: JobParameters): Boolean {
    val app = application as ReactApplication
    val host: ReactHost = app.reactHost ?: run {
      Log.w(TAG, "no ReactHost; the upload waits for the app to open")
      // Returning false ends the job now, with no work left running.
      return false
    }
    val rc = host.currentReactContext
    if (rc != null) startTask(rc, params) else {
      // No React context yet: start the host and start the task once the context is up.
      host.addReactInstanceEventListener(object : ReactInstanceEventListener {
        override fun onReactContextInitialized(ctx: ReactContext) {
          // Removed on first call, so the task starts only once per job.
          host.removeReactInstanceEventListener(this)
          // Posted so startTask and the jobs map stay on the main thread.
          main.post { startTask(ctx, params) }
        }
      })
      host.start()
    }
    return true // wait for onHeadlessJsTaskFinish
  }

  private fun startTask(ctx: ReactContext, params: JobParameters) {
    try {
      val hjtc = HeadlessJsTaskContext.getInstance(ctx)
      // The listener is registered once per task context and moved when the context changes.
      if (taskContext !== hjtc) {
        taskContext?.removeTaskEventListener(this)
        hjtc.addTaskEventListener(this)
        taskContext = hjtc
      }
      val taskId = hjtc.startTask(
        HeadlessJsTaskConfig(TASK_NAME, Arguments.createMap(), TASK_TIMEOUT_MS, /* allowedInForeground = */ true),
      )
      jobs[taskId] = params
    } catch (e: RuntimeException) {
      Log.w(TAG, "could not start the upload task", e)
      // Asks the scheduler to retry this job later.
      jobFinished(params, /* wantsReschedule = */ true)
    }
  }

  // Every finished task ends its job without asking for a reschedule.
  override fun onHeadlessJsTaskFinish(taskId: Int) {
    main.post {
      val params = jobs.remove(taskId) ?: return@post
      jobFinished(params, /* wantsReschedule = */ false)
    }
  }

  override fun onHeadlessJsTaskStart(taskId: Int) {}

  // Forgets the stopped job; the JS task itself is left running. Returning true asks for a reschedule.
  override fun onStopJob(params: JobParameters): Boolean {
    // Once removed, a later finish of that task finds no params and does not call jobFinished.
    jobs.entries.removeAll { it.value.jobId == params.jobId }
    return true
  }

  override fun onDestroy() {
    taskContext?.removeTaskEventListener(this)
    taskContext = null
    super.onDestroy()
  }

  companion object {
    // Name the headless JS task is registered under.
    const val TASK_NAME = "WithYouUploadDrain"
    private const val TAG = "UploadJobService"
    /**
     * 570,000 ms = 9 min 30 s.
     */
    private const val TASK_TIMEOUT_MS = 570_000L
  }
}
