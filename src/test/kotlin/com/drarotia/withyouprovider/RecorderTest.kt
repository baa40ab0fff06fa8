/*
 * Drives RecorderModule with the test playing the OS: start asks for RecorderService, and the test
 * builds that service from the started intent. It then reaches, by reflection, the service's
 * rotator and its MediaRecorder, so it can fire MediaRecorder info events. Segment results are
 * read from the "emit" calls recorded on StandInReactContext and from the foreground notification.
 * The tests cover the consent file, the split into numbered consultation segments, paused time,
 * and stop, after which the service has stopped itself.
 */
package com.drarotia.withyouprovider

import android.app.Notification
import android.app.NotificationManager
import android.media.MediaRecorder
import android.os.Looper
import com.drarotia.withyouprovider.stubs.StandInReactContext
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.util.ReflectionHelpers.getField
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecorderTest {

    private val app = RuntimeEnvironment.getApplication()
    private val dir = File(app.filesDir, "visit-7")
    private lateinit var ctx: StandInReactContext
    private lateinit var recorder: RecorderModule
    private lateinit var service: ServiceController<RecorderService>

    @Before
    fun setUp() {
        ctx = reactContext()
        recorder = module("Recorder")
    }

    // The service's instance is static: a test leaves none behind.
    @After
    fun tearDown() {
        if (RecorderService.instance != null) service.destroy()
    }

    /** start, with the test playing the OS that starts the service the module asked for. */
    private fun start(): TestPromise {
        val started = call { recorder.start(dir.path, "consent.m4a", it) }
        idle()
        // nextStartedService takes the intent the module asked to start. startCommand(0, 1)
        // delivers it with no flags and start id 1.
        service = Robolectric.buildService(RecorderService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        return started
    }

    /** The microphone under the running rotator. */
    private fun microphone(): Pair<MediaRecorder, ShadowMediaRecorder> {
        // "rotator" and "recorder" are the private field names; renaming either field in
        // RecorderService or SegmentRotator breaks this reflection.
        val mr = getField<MediaRecorder>(getField(service.get(), "rotator"), "recorder")
        return mr to Shadow.extract(mr)
    }

    private fun fire(what: Int) = microphone().let { (mr, shadow) -> shadow.infoListener.onInfo(mr, what, 0) }

    /**
     * Only "emit" calls count, and their first argument is the event name; the second, a map or
     * null, is the payload.
     */
    private fun events(name: String): List<ReadableMap?> =
        ctx.sent.filter { it.method == "emit" && it.args[0] == name }.map { it.args[1] as ReadableMap? }

    /**
     * This reads the notification posted with id 1, which is where the module shows its recording
     * state.
     */
    private fun title(): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
            ?.extras?.getString(Notification.EXTRA_TITLE)

    @Test
    fun startRecordsConsentInTheForegroundAndASecondStartIsBusy() {
        start().resolved()
        val foreground = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Recording consultation", foreground.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(File(dir, "consent.m4a").path, microphone().second.outputPath)
        assertEquals(true, call { recorder.isRecording(it) }.resolved())

        // While the service is recording, a second start is rejected with E_BUSY.
        call { recorder.start(dir.path, "again.m4a", it) }.rejected("E_BUSY")
    }

    @Test
    fun splitClosesConsentThenSegmentsRotate() {
        start().resolved()
        call { recorder.splitToConsultation("seg-0000.m4a", it) }.resolved()
        val consent = events("onSegmentComplete").single()!!
        assertEquals(File(dir, "consent.m4a").path, consent.getString("path"))
        // Splitting closes the consent file as one segment with seq −1 and points the microphone
        // at seg-0000.
        assertEquals(-1, consent.getInt("seq"))
        assertEquals(File(dir, "seg-0000.m4a").path, microphone().second.outputPath)

        // This tells the module that MediaRecorder has moved on to the queued file, so seg-0000 is
        // reported complete with seq 0.
        fire(MediaRecorder.MEDIA_RECORDER_INFO_NEXT_OUTPUT_FILE_STARTED)
        val first = events("onSegmentComplete").last()!!
        assertEquals(File(dir, "seg-0000.m4a").path, first.getString("path"))
        assertEquals(0, first.getInt("seq"))
        assertTrue(File(dir, "seg-0002.m4a").exists()) // seg-0001 is recording, the next one queued

        // Reaching the file-size limit is reported as exactly one onError.
        fire(MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
        assertEquals(1, events("onError").size)
    }

    @Test
    fun consultationSegmentsAreNamedByTheSessionsNamer() {
        // The rotator is built directly with no-op callbacks, to show that consultation files come
        // from the namer passed to start.
        val rotator = SegmentRotator(app, dir, { _, _ -> }, { })
        assertTrue(rotator.start("consent.m4a") { seq -> "part$seq.m4a" })
        assertTrue(rotator.splitTo("part0.m4a"))
        // Once the consultation begins at part0, the file for seq 1 is queued right away.
        assertTrue(File(dir, "part1.m4a").exists()) // queued as soon as the consultation began
        rotator.stop()
    }

    @Test
    fun aFirstConsultationFileWithAudioGoesOnUnderASplitName() {
        dir.mkdirs()
        // The pre-existing 10-byte seg-0000 counts as audio already there, so the recording goes
        // on under seg-0000.split.m4a and one onError is raised.
        File(dir, "seg-0000.m4a").writeBytes(ByteArray(10))
        start().resolved()
        call { recorder.splitToConsultation("seg-0000.m4a", it) }.resolved()
        assertEquals(File(dir, "seg-0000.split.m4a").path, microphone().second.outputPath)
        assertEquals(1, events("onError").size)
    }

    @Test
    fun pausedTimeIsShownAndLeftOutOfTheSegment() {
        start().resolved()
        call { recorder.splitToConsultation("seg-0000.m4a", it) }.resolved()
        // Trace: 4 s recorded, 60 s paused, then 6 s more. The segment must report 4 000 + 6 000 =
        // 10 000 ms, leaving the pause out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        call { recorder.pause(it) }.resolved()
        assertEquals("Recording paused", title())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        call { recorder.resume(it) }.resolved()
        assertEquals("Recording consultation", title())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))

        fire(MediaRecorder.MEDIA_RECORDER_INFO_NEXT_OUTPUT_FILE_STARTED)
        assertEquals(10_000.0, events("onSegmentComplete").last()!!.getDouble("durationMs"), 0.0)
    }

    @Test
    fun stopResolvesTheLastSegmentAndStopsTheService() {
        start().resolved()
        call { recorder.splitToConsultation("seg-0000.m4a", it) }.resolved()
        // The file size is set by hand, so stop's bytes field has a known value of 1234; the 3 s
        // of clock make the duration 3 000 ms.
        File(dir, "seg-0000.m4a").writeBytes(ByteArray(1234))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        val last = call { recorder.stop(it) }.resolved() as ReadableMap
        assertEquals(File(dir, "seg-0000.m4a").path, last.getString("path"))
        assertEquals(0, last.getInt("seq"))
        assertEquals(3_000.0, last.getDouble("durationMs"), 0.0)
        assertEquals(1234.0, last.getDouble("bytes"), 0.0)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(false, call { recorder.isRecording(it) }.resolved())

        // Once the service is destroyed, stop resolves null, pause rejects with E_NOT_RECORDING,
        // and isRecording is false.
        service.destroy()
        assertNull(call { recorder.stop(it) }.resolved())
        call { recorder.pause(it) }.rejected("E_NOT_RECORDING")
        assertFalse(call { recorder.isRecording(it) }.resolved() as Boolean)
    }
}
