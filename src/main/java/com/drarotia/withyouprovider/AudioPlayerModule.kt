package com.drarotia.withyouprovider

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.drarotia.withyouprovider.specs.NativeAudioPlayerSpec
import kotlin.math.min

/**
 * Plays a recording back through the media player.
 *
 * Ownership is single: calling play while something else plays stops the old one and resolves the
 * old caller with "stopped" — two promises must never both believe they own playback.
 */
class AudioPlayerModule(ctx: ReactApplicationContext) : NativeAudioPlayerSpec(ctx) {

    override fun getName() = NAME

    /**
     * Every touch of player and pending is posted to the main looper, so they need no lock.
     */
    private val main = Handler(Looper.getMainLooper())

    private var player: MediaPlayer? = null
    private var pending: Promise? = null

    override fun play(url: String, offsetMs: Double, promise: Promise) {
        // Negative offsets become 0 and fractions are dropped: 1500.7 plays from 1500 ms.
        main.post { start(url, offsetMs.toInt().coerceAtLeast(0), promise) }
    }

    override fun stop(promise: Promise) {
        main.post {
            finish("stopped")
            promise.resolve(null)
        }
    }

    private fun start(url: String, offsetMs: Int, promise: Promise) {
        // A new play supersedes the old one (its promise resolves "stopped").
        finish("stopped")

        val mp = MediaPlayer()
        player = mp
        pending = promise
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            // Each listener checks player == mp, so callbacks from a superseded player never act
            // on or settle the current one.
            mp.setOnPreparedListener { if (player != mp) return@setOnPreparedListener
                val dur = mp.duration
                // Clamps to the last millisecond: duration 60000 with offset 90000 seeks to 59999.
                // An unknown duration (0 or less) keeps the offset.
                val at = if (dur > 0) min(offsetMs, dur - 1) else offsetMs
                if (at > 0) {
                    // Starting only after the seek completes keeps audio before the offset from
                    // playing.
                    mp.setOnSeekCompleteListener { if (player == mp) mp.start() }
                    mp.seekTo(at.toLong(), MediaPlayer.SEEK_CLOSEST)
                } else {
                    mp.start()
                }
            }
            mp.setOnCompletionListener {
                if (player == mp) finish("completed")
            }
            mp.setOnErrorListener { _, what, extra ->
                if (player == mp) fail("the recording could not be played ($what/$extra)")
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            mp.setDataSource(url)
            mp.prepareAsync()
        } catch (e: Exception) {
            fail(e.message ?: e.javaClass.simpleName)
        }
    }

    /** Settles the pending promise exactly once and tears the player down. */
    private fun finish(how: String) {
        // Taking the promise before release clears it means a second finish or fail finds null and
        // settles nothing.
        val p = pending
        release()
        p?.resolve(how)
    }

    private fun fail(message: String) {
        val p = pending
        release()
        p?.reject("E_PLAYER", message)
    }

    private fun release() {
        val mp = player
        player = null
        pending = null
        if (mp != null) {
            try { mp.reset() } catch (_: Exception) {}
            mp.release()
        }
    }

    override fun invalidate() {
        // Always reached via the main handler so player/pending are touched on the main thread.
        main.post { finish("stopped") }
        super.invalidate()
    }

    companion object {
        const val NAME = "AudioPlayer"
    }
}
