/*
 * Runs a microphone recording as a foreground service. It hands the audio to a SegmentRotator,
 * which writes numbered segment files and reports each closed segment and each error back here.
 * Callers reach the running service through the companion's instance and learn how a start went
 * through a StartCallback registered with expectStart before the service is started; handleStart
 * settles that callback once, then runs any actions queued with whenStartSettled. Pause and resume
 * keep elapsed-realtime bookkeeping so that segment durations and the notification timer leave out
 * paused time. A one-second ticker on the main looper refreshes the notification while recording
 * is live.
 */
package com.drarotia.withyouprovider

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import java.io.File

/**
 * Android-only: the started foreground service that records a consultation.
 *
 * Owns the [SegmentRotator], tracks segment durations on the elapsed-realtime clock and
 * posts the ongoing "Recording consultation …" notification.
 */
class RecorderService : Service() {
    companion object {
        const val ACTION_START = "com.drarotia.withyouprovider.START"
        const val EXTRA_DIR = "dir"
        const val EXTRA_FILE_NAME = "fileName"

        private const val CHANNEL_ID = "withyou_recording"
        private const val NOTIFICATION_ID = 1

        /**
         * Written only by this service's own onCreate and onDestroy, so it is null whenever no
         * service object is alive.
         */
        @Volatile var instance: RecorderService? = null
            private set

        /** Observer for segment/error events. */
        @Volatile var listener: Listener? = null

        /**
         * Callback for a start request that has not settled yet; set just before
         * the service is started.
         */
        private var pendingStart: StartCallback? = null

        /** Things to run once the pending start settles. */
        private val afterStart = ArrayList<() -> Unit>()

        /**
         * Must run before the start intent is sent, so that handleStart's settleStart finds the
         * callback; a second call before settling replaces the first callback, which then never
         * hears back.
         */
        fun expectStart(callback: StartCallback) { pendingStart = callback }

        /** Whether a start is in flight whose result the caller must await. */
        fun startPending(): Boolean = pendingStart != null

        /** Clear a provisional start that will never be dispatched. */
        fun cancelExpectedStart() {
            // Running the queued actions here means nothing waits forever on a start that will
            // never be dispatched.
            pendingStart = null
            runAfterStart()
        }

        fun whenStartSettled(action: () -> Unit) {
            // With no start pending, the action runs at once on the calling thread; otherwise it
            // waits for settleStart or cancelExpectedStart.
            if (pendingStart != null) afterStart.add(action) else action()
        }

        private fun runAfterStart() {
            // The list is copied and cleared before running, so an action that calls
            // whenStartSettled again runs directly instead of changing the list while it is
            // iterated.
            val actions = afterStart.toList()
            afterStart.clear()
            actions.forEach { it() }
        }
    }

    interface StartCallback {
        fun onStarted()
        fun onFailed(message: String)
    }

    interface Listener {
        fun onSegmentComplete(file: File, seq: Int, durationMs: Long, bytes: Long)
        fun onError(message: String)
    }

    // ── Recording state ─────────────────────────────────────────────────────
    private var rotator: SegmentRotator? = null
    private val ticker = Handler(Looper.getMainLooper())
    private var startedAtElapsed = 0L
    private var segmentStartedAt = 0L
    /**
     * Elapsed-realtime moment the current pause began, or null while live; onSegmentClosed moves
     * it forward to the split time.
     */
    private var pausedAt: Long? = null
    private var pausedInSegmentMs = 0L   // pause time accrued during the current segment
    private var pausedTotalMs = 0L       // pause time since the session began (notification)
    private var lastError: String? = null
    private var lastCompleted: Completed? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other action, or a null intent, stops the service only when no recording is running.
        when (intent?.action) {
            ACTION_START -> handleStart(intent)
            else -> if (rotator == null) stopSelf()
        }
        return START_NOT_STICKY
    }

    // ── Public API ──────────────────────────────────────────────────────────

    data class Completed(val file: File, val seq: Int, val durationMs: Long, val bytes: Long)

    // ── Start ───────────────────────────────────────────────────────────────

    private fun settleStart(error: String?) {
        /**
         * The callback is read and cleared before it is invoked, so it fires at most once even if
         * onDestroy reaches settleStart later.
         */
        val callback = pendingStart
        pendingStart = null
        if (error == null) callback?.onStarted() else callback?.onFailed(error)
        runAfterStart()
    }

    private fun handleStart(intent: Intent) {
        // Go foreground first.
        try {
            // Runs even for requests that are then rejected, so every start request brings the
            // service to the foreground; if it throws, the start fails with the exception's
            // message and the service stops.
            startForegroundCompat()
        } catch (error: Exception) {
            settleStart("could not show the recording notification: ${error.message}")
            stopSelf()
            return
        }

        // A second start is refused but leaves the running recording and its ticker untouched.
        if (rotator != null) {
            settleStart("already recording")
            return
        }
        val dir = intent.getStringExtra(EXTRA_DIR)
        val fileName = intent.getStringExtra(EXTRA_FILE_NAME)
        if (dir == null || fileName == null) {
            settleStart("start requires both a directory and a file name")
            shutdown()
            return
        }

        // All timing state is reset so that pauses from an earlier session cannot skew durations
        // or the notification timer.
        startedAtElapsed = SystemClock.elapsedRealtime()
        segmentStartedAt = startedAtElapsed
        pausedAt = null
        pausedInSegmentMs = 0L
        pausedTotalMs = 0L
        lastError = null

        val r = SegmentRotator(
            this,
            File(dir),
            { file, seq -> onSegmentClosed(file, seq) },
            { message ->
                lastError = message
                listener?.onError(message)
            },
        )
        // The lambda maps a sequence number to a file name, for example 7 to "seg-0007.m4a". If
        // the rotator reported an error while starting, lastError supplies the failure reason.
        if (!r.start(fileName) { seq -> "seg-%04d.m4a".format(seq) }) {
            val reason = lastError ?: "the microphone could not be started"
            settleStart(reason)
            shutdown()
            return
        }
        // Assigned only after a successful start, so isRecording and the controls return false
        // until then.
        rotator = r
        scheduleTick()
        settleStart(null)
    }

    /**
     * A segment finished writing. Its duration is whatever of the segment the
     * clock advanced through, less any time spent paused — which holds across
     * mid-segment pauses and through a pause that spans a split.
     */
    private fun onSegmentClosed(file: File, seq: Int) {
        val now = SystemClock.elapsedRealtime()
        val ongoingPause = pausedAt?.let { now - it } ?: 0L
        // Example: a segment started at 10000 ms closes at 70000 ms, with 5000 ms of finished
        // pause and a pause running since 65000 ms, giving 60000 − 5000 − 5000 = 50000 ms.
        val durationMs = (now - segmentStartedAt - pausedInSegmentMs - ongoingPause).coerceAtLeast(0L)
        segmentStartedAt = now
        pausedInSegmentMs = 0L
        // The part of the pause that has already passed goes into pausedTotalMs, and pausedAt
        // restarts at now. A later resume then adds only the remainder, so no paused time is
        // counted twice.
        pausedAt?.let {
            pausedTotalMs += now - it
            pausedAt = now   // still paused: the rest of this pause continues in the next segment
        }
        // The size is read when the segment closes; File.length() gives 0 for a missing file.
        val completion = Completed(file, seq, durationMs, file.length())
        lastCompleted = completion
        listener?.onSegmentComplete(file, seq, durationMs, completion.bytes)
    }

    fun isRecording(): Boolean = rotator?.isRecording() ?: false

    // ── Control ─────────────────────────────────────────────────────────────

    /** Start a new segment. */
    fun split(firstSegmentName: String): Boolean = rotator?.splitTo(firstSegmentName) ?: false

    fun pause(): Boolean {
        val ok = rotator?.pause() ?: false
        // The null check keeps a repeated pause from moving the pause's start time.
        if (ok && pausedAt == null) {
            pausedAt = SystemClock.elapsedRealtime()
            ticker.removeCallbacksAndMessages(null) // freeze the notification’s timer
            updateNotification(paused = true)
        }
        return ok
    }

    fun resume(): Boolean {
        val ok = rotator?.resume() ?: false
        if (ok) {
            // A resume with no recorded pause leaves both counters unchanged.
            pausedAt?.let {
                val paused = SystemClock.elapsedRealtime() - it
                pausedInSegmentMs += paused
                pausedTotalMs += paused
            }
            pausedAt = null
            updateNotification(paused = false)
            scheduleTick()
        }
        return ok
    }

    /** Stop recording, finalize the file and stop the service. */
    fun stopRecording(): Completed? {
        ticker.removeCallbacksAndMessages(null)
        val r = rotator
        rotator = null
        // Clearing first means the result can only be a Completed recorded during r.stop();
        // otherwise null is returned.
        lastCompleted = null
        val finished = if (r?.stop() != null) lastCompleted else null
        shutdown()
        return finished
    }

    private fun shutdown() {
        ticker.removeCallbacksAndMessages(null)
        stopForegroundCompat()
        stopSelf()
    }

    private fun scheduleTick() {
        ticker.removeCallbacksAndMessages(null)
        // The runnable reposts itself every 1000 ms until removed, and each scheduleTick removes
        // the previous loop first, so only one loop ever runs.
        ticker.postDelayed(object : Runnable {
            override fun run() {
                updateNotification(paused = false)
                ticker.postDelayed(this, 1000L)
            }
        }, 1000L)
    }

    // ── Foreground notification ─────────────────────────────────────────────

    private fun startForegroundCompat() {
        createChannel()
        // A start request during a paused recording keeps the notification paused.
        val notification = buildNotification(paused = rotator != null && pausedAt != null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the microphone service type is declared together with the foreground
            // start.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun stopForegroundCompat() {
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun createChannel() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left as it is.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Consultation recording",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Shown while a consultation is being recorded."
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(paused: Boolean): Notification {
        val now = SystemClock.elapsedRealtime()
        val ongoingPause = pausedAt?.let { now - it } ?: 0L
        // Example: 125500 ms since start with 20000 ms paused gives 105500 ms, so 105 s, shown as
        // "01:45"; minutes are not capped, so 6000 s shows "100:00".
        val elapsedMs = now - startedAtElapsed - pausedTotalMs - ongoingPause
        val seconds = (elapsedMs / 1000).coerceAtLeast(0)
        val mm = "%02d".format(seconds / 60)
        val ss = "%02d".format(seconds % 60)
        val content = "$mm:$ss"

        // Tapping the notification opens MainActivity through an immutable PendingIntent.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(if (paused) "Recording paused" else "Recording consultation")
            .setContentText(content)
            .setSmallIcon(android.R.drawable.presence_audio_online)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .build()
    }

    private fun updateNotification(paused: Boolean) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, buildNotification(paused))
    }

    // ── Teardown / binding ──────────────────────────────────────────────────

    override fun onDestroy() {
        ticker.removeCallbacksAndMessages(null)
        // Stopping the rotator here releases the recorder even when the service dies without
        // stopRecording. A start still pending is failed so that its caller does not wait forever.
        rotator?.stop()
        rotator = null
        if (pendingStart != null) {
            settleStart("the recording service was destroyed before it started")
        }
        instance = null
        super.onDestroy()
    }
}
