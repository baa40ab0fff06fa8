/*
 * Robolectric tests that check how UploadSchedulerModule registers two upload jobs, and that
 * UploadJobService runs a headless JavaScript task through the app's React host and finishes the
 * job only once that task ends. The drain and finishTask helpers share the application's React
 * host. Because drain asserts that no React context exists yet, each test that calls it relies on
 * Robolectric building a new application for that test.
 */
package com.drarotia.withyouprovider

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.os.Bundle
import android.os.PersistableBundle
import com.drarotia.withyouprovider.stubs.StandInReactContext
import com.facebook.react.jstasks.HeadlessJsTaskContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadTest {

    private val app = RuntimeEnvironment.getApplication() as MainApplication

    @Test
    fun scheduleHoldsThePeriodicAndTheImmediateJobOnce() {
        val scheduler: UploadSchedulerModule = module("UploadScheduler")
        scheduler.schedule()
        val jobs = app.getSystemService(JobScheduler::class.java)!!
        val periodic = jobs.getPendingJob(UploadScheduler.JOB_PERIODIC)!!
        val now = jobs.getPendingJob(UploadScheduler.JOB_NOW)!!
        val service = ComponentName(app, UploadJobService::class.java)

        assertTrue(periodic.isPeriodic)
        // 15 * 60 * 1000 = 900,000 ms, which is JobScheduler's minimum periodic interval.
        assertEquals(15 * 60 * 1000L, periodic.intervalMillis)
        assertTrue(now.isExpedited)
        for (job in listOf(periodic, now)) {
            assertEquals(service, job.service)
            assertTrue(job.isPersisted)
            assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        }

        // A second schedule() must not replace either pending job: assertSame compares identity,
        // so even rescheduling an equal JobInfo would fail.
        scheduler.schedule()
        assertSame(periodic, jobs.getPendingJob(UploadScheduler.JOB_PERIODIC))
        assertSame(now, jobs.getPendingJob(UploadScheduler.JOB_NOW))
    }

    /**
     * Only the job id varies between calls; the bundles are empty and every other field is null,
     * zero or false.
     */
    private fun params(jobId: Int) =
        JobParameters(null, null, jobId, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)

    /** The OS runs the job; the host has no React context yet. Gives the started task's id. */
    private fun drain(service: UploadJobService, params: JobParameters): Int {
        // With no context yet, onStartJob must itself start the React host; returning true tells
        // JobScheduler the work continues after the call returns.
        assertNull(app.reactHost.currentReactContext)
        assertTrue(service.onStartJob(params))
        idle()
        val ctx = app.reactHost.currentReactContext as StandInReactContext
        // single fails unless exactly one startHeadlessTask call reached JavaScript; its first
        // argument is the task id and its second is the task name.
        val start = ctx.sent.single { it.method == "startHeadlessTask" }
        assertEquals(UploadJobService.TASK_NAME, start.args[1])
        return start.args[0] as Int
    }

    private fun finishTask(taskId: Int) {
        HeadlessJsTaskContext.getInstance(app.reactHost.currentReactContext!!).finishTask(taskId)
        idle()
    }

    @Test
    fun drainRunsTheHeadlessTaskAndFinishesTheJobWhenItEnds() {
        val service = Robolectric.buildService(UploadJobService::class.java).create().get()
        val taskId = drain(service, params(UploadScheduler.JOB_NOW))
        // While the headless task is still running, the job must stay open.
        assertFalse(shadowOf(service).isJobFinished)

        finishTask(taskId)
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }

    @Test
    fun aStoppedJobAsksForARescheduleAndItsLaterFinishIsIgnored() {
        val service = Robolectric.buildService(UploadJobService::class.java).create().get()
        val params = params(UploadScheduler.JOB_PERIODIC)
        val taskId = drain(service, params)

        // Returning true from onStopJob asks JobScheduler to run the job again.
        assertTrue(service.onStopJob(params))
        finishTask(taskId)
        // The task ends after the stop, so finishing it must not call jobFinished for the stopped
        // job.
        assertFalse(shadowOf(service).isJobFinished)
    }
}
