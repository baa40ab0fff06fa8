package com.drarotia.withyouprovider

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * Records audio with MediaRecorder. The consent part is written to a single file without
 * rotation; after [splitTo] the consultation is recorded in size-limited segments that are
 * handed off with setNextOutputFile. Every finished file is reported through [onSegmentComplete].
 */
class SegmentRotator(
  private val context: Context,
  private val dir: File,
  private val onSegmentComplete: (File, Int) -> Unit,
  private val onError: (String) -> Unit,
) {
  companion object {
    /**
     * At BIT_RATE 32,000 bit/s the encoder writes about 4,000 bytes/s, so a segment holds roughly
     * 24 s of audio, a little less once container overhead counts.
     */
    const val SEGMENT_BYTES = 96_000L
    /**
     * Marks the consent file; consultation segments count up from 0, so this value never clashes
     * with them.
     */
    const val CONSENT_SEQ = -1
    const val SAMPLE_RATE = 16_000
    const val BIT_RATE = 32_000
  }

  private data class Segment(val file: File, val seq: Int)

  private val lock = Any()

  private var recorder: MediaRecorder? = null
  private var current: Segment? = null
  private var pending: Segment? = null
  private var nextSeq = 0
  /**
   * Stays false for the consent file, which makes queueNext a no-op there.
   */
  private var rotating = false
  private var namer: (Int) -> String = { seq -> "seg-%04d.m4a".format(seq) }

  fun isRecording(): Boolean = synchronized(lock) { recorder != null }

  /**
   * Starts the session in the consent file, without rotation.
   */
  fun start(firstFileName: String, namer: (Int) -> String): Boolean = synchronized(lock) {
    if (recorder != null) {
      onError("already recording")
      return false
    }
    this.namer = namer
    dir.mkdirs()
    return openRecorder(File(dir, firstFileName), seq = CONSENT_SEQ, nextSeqAfter = 0, rotate = false)
  }

  /**
   * Callers must hold lock. Sets current before start; on failure current is cleared and recorder
   * stays null.
   */
  private fun openRecorder(first: File, seq: Int, nextSeqAfter: Int, rotate: Boolean): Boolean {
    current = Segment(first, seq)
    nextSeq = nextSeqAfter
    rotating = rotate

    val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      MediaRecorder(context)
    } else {
      @Suppress("DEPRECATION")
      MediaRecorder()
    }
    try {
      mr.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
      mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      mr.setAudioChannels(1)
      mr.setAudioSamplingRate(SAMPLE_RATE)
      mr.setAudioEncodingBitRate(BIT_RATE)
      // Only a size limit triggers the MAX_FILESIZE info events that drive rotation.
      if (rotate) mr.setMaxFileSize(SEGMENT_BYTES)
      mr.setOutputFile(first.absolutePath)
      mr.setOnInfoListener { _, what, _ -> onInfo(what) }
      mr.setOnErrorListener { _, what, extra -> onError("MediaRecorder error $what/$extra") }
      mr.prepare()
      mr.start()
    } catch (e: Exception) {
      mr.release()
      current = null
      onError("could not start recording: ${e.message}")
      return false
    }
    // Assigned only after start succeeds, so isRecording stays false after a failed start.
    recorder = mr
    if (rotate) {
      // Queues the next file at once, so the first segment is not left without a successor. This
      // attempt reports no error.
      queueNext(fromInfoCallback = false)
      // If the first queue attempt failed, retry shortly on the main thread.
      if (pending == null) {
        scheduleInitialQueue()
      }
    }
    return true
  }

  private fun onInfo(what: Int) {
    synchronized(lock) {
      when (what) {
        MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING -> queueNext()
        MediaRecorder.MEDIA_RECORDER_INFO_NEXT_OUTPUT_FILE_STARTED -> {
          // The muxer has switched: current is now sealed and complete.
          current?.let { onSegmentComplete(it.file, it.seq) }
          // The queued file becomes current; queueNext then queues the one after it ahead of time.
          current = pending
          pending = null
          queueNext()
        }
        MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED -> {
          // The size limit was hit with nothing queued to continue in.
          onError("segment limit reached with no next file queued")
        }
      }
    }
  }

  private fun queueNext(fromInfoCallback: Boolean = true) {
    // At most one file is queued at a time.
    if (pending != null || !rotating) return
    val mr = recorder ?: return
    val seq = nextSeq
    val file = File(dir, namer(seq))
    // A failure is only reported when asked for; the first attempt after opening stays quiet.
    try {
      file.parentFile?.mkdirs()
      mr.setNextOutputFile(file)
      pending = Segment(file, seq)
      // nextSeq advances only on success, so a failed attempt is retried with the same sequence
      // number.
      nextSeq = seq + 1
    } catch (e: Exception) {
      if (fromInfoCallback) onError("could not queue next segment: ${e.message}")
    }
  }

  private fun scheduleInitialQueue() {
    // A one-shot retry after 250 ms. It uses the default fromInfoCallback, so a second failure is
    // reported.
    Handler(Looper.getMainLooper()).postDelayed({
      synchronized(lock) {
        // Only queue if the session still rotates and nothing was queued in the meantime.
        if (recorder != null && rotating && pending == null) queueNext()
      }
    }, 250)
  }

  /**
   * Consent given: stop and close the consent file, then start a new rotating recording
   * for the consultation.
   */
  fun splitTo(nextName: String): Boolean = synchronized(lock) {
    val first = recorder ?: run {
      onError("not recording")
      return false
    }
    // Delete a queued file that never received audio.
    pending?.let { if (it.file.exists() && it.file.length() == 0L) it.file.delete() }
    pending = null
    recorder = null
    try {
      first.stop()
      current?.let { onSegmentComplete(it.file, it.seq) }
    } catch (e: Exception) {
      // Report the consent file anyway and go on to the consultation recording.
      current?.let { onSegmentComplete(it.file, it.seq) }
      onError("could not close the consent recording cleanly: ${e.message}")
    } finally {
      first.release()
    }
    // Consultation segments are named by the namer given to start.
    // The first consultation file is seq 0, and queued files continue from 1.
    return openRecorder(firstConsultationFile(nextName), seq = 0, nextSeqAfter = 1, rotate = true)
  }

  /**
   * The consultation never overwrites a file that already holds audio; it picks a free
   * ".split" name instead.
   */
  private fun firstConsultationFile(name: String): File {
    val f = File(dir, name)
    // A missing or empty file is reused as is.
    if (!f.exists() || f.length() == 0L) return f
    onError(f.name + " already holds audio; the consultation continues in a new file")
    var i = 0
    while (true) {
      // For "visit.m4a" this tries "visit.split.m4a", then "visit.split1.m4a", "visit.split2.m4a"
      // and so on.
      val candidate = File(dir, name.removeSuffix(".m4a") + ".split${if (i == 0) "" else i}.m4a")
      if (!candidate.exists()) return candidate
      i++
    }
  }

  fun pause(): Boolean = synchronized(lock) {
    val mr = recorder ?: return false
    return try {
      mr.pause()
      true
    } catch (e: Exception) {
      onError("pause failed: ${e.message}")
      false
    }
  }

  fun resume(): Boolean = synchronized(lock) {
    val mr = recorder ?: return false
    return try {
      mr.resume()
      true
    } catch (e: Exception) {
      onError("resume failed: ${e.message}")
      false
    }
  }

  /** Stops the session, completing the current file. */
  fun stop(): Pair<File, Int>? = synchronized(lock) {
    val mr = recorder ?: return null
    // Cleared first, so a second stop() returns null even if this one throws.
    recorder = null
    val file = current
    try {
      mr.stop()
      file?.let { onSegmentComplete(it.file, it.seq) }
    } catch (e: Exception) {
      // Mirrors splitTo's handling: report the file anyway, then the failure.
      file?.let { onSegmentComplete(it.file, it.seq) }
      onError("stop failed: ${e.message}")
    } finally {
      mr.release()
      current = null
      // Delete a queued file that never received audio.
      pending?.let { if (it.file.exists() && it.file.length() == 0L) it.file.delete() }
      pending = null
    }
    // Null when not recording; otherwise the last file and its seq, as passed to
    // onSegmentComplete.
    return file?.let { it.file to it.seq }
  }
}
