/*
 * Lets JS start, split, pause, resume and stop a recording held by RecorderService, and relays the
 * service's segment-complete and error callbacks as device events. Every command runs on the main
 * thread. start registers this module as the service listener, registers a start callback that
 * settles the JS promise, and then launches the foreground service. The other commands, except
 * isRecording, first wait through whenStartSettled for any pending start to settle, and only then
 * look up the live instance.
 */
package com.drarotia.withyouprovider

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.drarotia.withyouprovider.specs.NativeRecorderSpec
import java.io.File

/**
 * RecorderModule — drives RecorderService from the provider's UI and forwards its segment and
 * error events to JS.
 */
class RecorderModule(private val ctx: ReactApplicationContext) : NativeRecorderSpec(ctx), RecorderService.Listener {

    override fun getName() = NAME

    private val main = Handler(Looper.getMainLooper())

    override fun start(dir: String, consentFileName: String, promise: Promise) {
        main.post {
            // A start is refused both when an instance already exists and when a previous start is
            // still pending.
            if (RecorderService.instance != null || RecorderService.startPending()) {
                promise.reject("E_BUSY", "already recording"); return@post
            }
            // The listener is set before the intent is sent, so events raised once the service
            // begins reach this module.
            RecorderService.listener = this
            // Settled by the service once the start has succeeded or been refused.
            RecorderService.expectStart(object : RecorderService.StartCallback {
                override fun onStarted() { promise.resolve(null) }
                override fun onFailed(message: String) { promise.reject("E_START", message) }
            })
            val intent = Intent(ctx, RecorderService::class.java).apply {
                action = RecorderService.ACTION_START
                putExtra(RecorderService.EXTRA_DIR, dir)
                putExtra(RecorderService.EXTRA_FILE_NAME, consentFileName)
            }
            try {
                ctx.startForegroundService(intent)
            } catch (e: Exception) {
                // If launching throws, the expected-start callback is withdrawn, so this promise
                // is settled only by the rejection below.
                RecorderService.cancelExpectedStart()
                promise.reject("E_START", e.message ?: "could not start the recording service", e)
            }
        }
    }

    /**
     * Runs the command against the live service once any pending start has settled; [absent]
     * runs instead when no service is up.
     */
    private fun withService(
        promise: Promise,
        absent: () -> Unit,
        block: (RecorderService) -> Unit,
    ) {
        main.post {
            RecorderService.whenStartSettled {
                val s = RecorderService.instance
                if (s == null) { absent(); return@whenStartSettled }
                // When block throws, the promise is rejected with E_RECORDER. Otherwise block
                // settles the promise itself, and absent does so when no instance exists.
                try { block(s) } catch (e: Exception) {
                    promise.reject("E_RECORDER", e.message ?: "recorder command failed", e)
                }
            }
        }
    }

    private fun notRecording(promise: Promise): () -> Unit =
        { promise.reject("E_NOT_RECORDING", "nothing is recording") }

    override fun splitToConsultation(firstSegmentName: String, promise: Promise) =
        withService(promise, notRecording(promise)) { s ->
            if (s.split(firstSegmentName)) promise.resolve(null)
            else promise.reject("E_SPLIT", "could not begin the consultation recording")
        }

    override fun pause(promise: Promise) =
        withService(promise, notRecording(promise)) { s ->
            if (s.pause()) promise.resolve(null) else promise.reject("E_PAUSE", "could not pause")
        }

    override fun resume(promise: Promise) =
        withService(promise, notRecording(promise)) { s ->
            if (s.resume()) promise.resolve(null) else promise.reject("E_RESUME", "could not resume")
        }

    /**
     * With no service up, stop resolves null instead of rejecting. Otherwise it resolves the
     * segment map from stopRecording's result, or null when that result is null.
     */
    override fun stop(promise: Promise) =
        withService(promise, { promise.resolve(null) }) { s ->
            promise.resolve(s.stopRecording()?.let {
                segmentMap(it.file, it.seq, it.durationMs, it.bytes)
            })
        }

    override fun isRecording(promise: Promise) {
        // This command does not wait for a pending start; when there is no instance it resolves
        // false.
        main.post { promise.resolve(RecorderService.instance?.isRecording() == true) }
    }

    /**
     * Duration and byte count are sent as doubles because the bridge map has no long type. A JS
     * number holds them exactly up to 2^53.
     */
    private fun segmentMap(file: File, seq: Int, durationMs: Long, bytes: Long): WritableMap =
        Arguments.createMap().apply {
            putString("path", file.absolutePath)
            putInt("seq", seq)
            putDouble("durationMs", durationMs.toDouble())
            putDouble("bytes", bytes.toDouble())
        }

    // ---- RecorderService.Listener → React events ----

    override fun onSegmentComplete(file: File, seq: Int, durationMs: Long, bytes: Long) {
        emit(EVENT_SEGMENT, segmentMap(file, seq, durationMs, bytes))
    }

    override fun onError(message: String) {
        emit(EVENT_ERROR, Arguments.createMap().apply { putString("message", message) })
    }

    private fun emit(name: String, payload: WritableMap) {
        // Events are dropped, not queued, when no React instance is active.
        if (!ctx.hasActiveReactInstance()) return
        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(name, payload)
    }

    override fun invalidate() {
        // The listener is cleared only if it still points here, so a newer module that has taken
        // over keeps receiving events.
        if (RecorderService.listener === this) RecorderService.listener = null
        super.invalidate()
    }

    companion object {
        const val NAME = "Recorder"
        const val EVENT_SEGMENT = "onSegmentComplete"
        const val EVENT_ERROR = "onError"
    }

    /**
     * These are required by the spec; emit never consults them.
     */
    @Suppress("UNUSED_PARAMETER") override fun addListener(eventName: String) {}
    @Suppress("UNUSED_PARAMETER") override fun removeListeners(count: Double) {}
}
