/*
 * Drives AudioPlayerModule against Robolectric's ShadowMediaPlayer, checking how each play promise
 * settles. A play resolves "completed" when playback reaches the end, "stopped" when a new play or
 * stop replaces it, and rejects with E_PLAYER on a player error. setUp registers media info for
 * both recordings and collects each created player's shadow in decoders, so tests can inspect or
 * drive the player the module made.
 */
package com.drarotia.withyouprovider

import android.media.MediaPlayer
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest {

    private lateinit var player: AudioPlayerModule
    private val decoders = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        player = module("AudioPlayer")
        // The decoder stand-in: each recording lasts 60 s.
        for (url in listOf("/rec/a.m4a", "/rec/b.m4a")) {
            // The 0 is the preparation delay, so prepare completes as soon as the looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 0))
        }
        ShadowMediaPlayer.setCreateListener { _, shadow -> decoders.add(shadow) }
    }

    private fun play(url: String, offsetMs: Double) = call { player.play(url, offsetMs, it) }

    @Test
    fun playResolvesCompletedAtTheEnd() {
        val playing = play("/rec/a.m4a", 0.0)
        idle()
        // After prepare and start, the promise must still be pending: it settles only on
        // completion, replacement or error.
        assertFalse(playing.settled)
        // Advancing the clock by the full 60 s lets the shadow reach its end and fire the
        // completion callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("completed", playing.resolved())
    }

    @Test
    fun aNewPlayOrStopResolvesThePlayingOneStopped() {
        val first = play("/rec/a.m4a", 0.0)
        val second = play("/rec/b.m4a", 0.0)
        // Starting b.m4a settles the first play right away, while the second stays pending until
        // stop.
        assertEquals("stopped", first.resolved())
        assertFalse(second.settled)

        call { player.stop(it) }.resolved()
        assertEquals("stopped", second.resolved())
    }

    @Test
    fun anOffsetPastTheEndSeeksToTheLastMillisecondBeforeStarting() {
        // Example: the 90 000 ms offset is past the 60 000 ms length, so the player is positioned
        // at 60 000 − 1 = 59 999 before it starts.
        play("/rec/a.m4a", 90_000.0)
        idle()
        val decoder = decoders.single()
        assertEquals(59_999, decoder.currentPositionRaw)
        assertEquals(ShadowMediaPlayer.State.STARTED, decoder.state)
    }

    @Test
    fun aPlayerErrorRejects() {
        val playing = play("/rec/a.m4a", 0.0)
        idle()
        // The error is raised on the one player the module created.
        decoders.single().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        playing.rejected("E_PLAYER")
    }
}
