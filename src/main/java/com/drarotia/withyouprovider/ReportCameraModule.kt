package com.drarotia.withyouprovider

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.drarotia.withyouprovider.specs.NativeReportCameraSpec
import java.io.File
import kotlin.math.max

/**
 * Android-only half of the report camera: takes a photo through the system
 * camera (`ACTION_IMAGE_CAPTURE`), then scales, straightens and recompresses
 * it into the app's cache.
 */
@Suppress("unused")
class ReportCameraModule(private val ctx: ReactApplicationContext) :
    NativeReportCameraSpec(ctx), ActivityEventListener {

    /**
     * One capture at a time; pending and raw are always set and cleared together.
     */
    private var pending: Promise? = null
    private var raw: File? = null

    init {
        // Registration is what routes the camera result to onActivityResult.
        ctx.addActivityEventListener(this)
    }

    override fun getName() = NAME

    // Under cacheDir, where the FileProvider grant points.
    private fun dir(): File = File(ctx.cacheDir, "report-photos").apply { mkdirs() }

    override fun takePhoto(promise: Promise) {
        val activity = ctx.currentActivity
        if (activity == null) {
            promise.reject("E_CAMERA", "The app is not in the foreground.")
            return
        }
        if (pending != null) {
            promise.reject("E_CAMERA", "A photo is already being taken.")
            return
        }
        val file = File(dir(), "raw-${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.reportphotos", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // Let the camera app write the photo to the granted URI.
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Recorded before launching, and cleared again below if no app handles the intent.
        pending = promise
        raw = file
        try {
            activity.startActivityForResult(intent, REQUEST)
        } catch (e: ActivityNotFoundException) {
            pending = null
            raw = null
            promise.reject("E_NO_CAMERA", "No camera app on this phone can take the photo.")
        }
    }

    override fun discard(path: String, promise: Promise) {
        val file = File(path)
        // Scoped to our own cache: this deletes by path, and a caller must not be
        // able to point it at anything else.
        if (file.parentFile?.canonicalPath == dir().canonicalPath) file.delete()
        promise.resolve(null)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST) return
        // With no pending promise (already settled or invalidated), the result is ignored.
        val promise = pending ?: return
        val file = raw
        pending = null
        raw = null
        // A camera may report RESULT_OK without writing anything, so a missing or empty file
        // counts as a cancel; the empty-string result means no photo.
        if (resultCode != Activity.RESULT_OK || file == null || !file.exists() || file.length() == 0L) {
            file?.delete()
            // Cancelling is not an error and must not be reported as one.
            promise.resolve("")
            return
        }
        try {
            promise.resolve(shrink(file).absolutePath)
        } catch (e: Exception) {
            promise.reject("E_CAMERA", e.message ?: e.javaClass.simpleName)
        } finally {
            // The raw capture is always deleted; only the shrunk copy survives, for discard to
            // remove later.
            file.delete()
        }
    }

    /**
     * Decode, scale, straighten, and recompress. Decoding with a sample size
     * keeps a full-size frame out of memory.
     */
    private fun shrink(src: File): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.absolutePath, bounds)
        var sample = 1
        // Halves while the halved side still reaches MAX_SIDE, so the decoded side stays at least
        // MAX_SIDE. Example: 6000 px gives sample 2 (3000 px), since 6000/4 = 1500 is below 2400.
        // If the bounds cannot be read, sample stays 1 and the decode below fails.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2

        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = BitmapFactory.decodeFile(src.absolutePath, opts)
            ?: throw IllegalStateException("The photo could not be read.")

        val side = max(bmp.width, bmp.height)
        // Only shrinks; e.g. a 3000 px side gives a scale of 0.8, reaching 2400.
        val scale = if (side > MAX_SIDE) MAX_SIDE.toFloat() / side else 1f

        // A phone may store the bitmap sideways and write down which way is up
        // in EXIF; apply that rotation to the pixels now.
        val turn = when (ExifInterface(src.absolutePath)
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }

        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate(turn)
        }
        val fitted = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
        val out = File(dir(), "page-${System.currentTimeMillis()}.jpg")
        out.outputStream().use { fitted.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        // createBitmap can return the source itself when nothing changes; this check avoids
        // recycling one bitmap twice.
        if (fitted !== bmp) fitted.recycle()
        bmp.recycle()
        return out
    }

    override fun invalidate() {
        ctx.removeActivityEventListener(this)
        // Reject a photo still in flight so the caller's promise settles.
        pending?.reject("E_CAMERA", "The app was closed.")
        pending = null
        super.invalidate()
    }

    override fun onNewIntent(intent: Intent) {}

    companion object {
        const val NAME = "ReportCamera"
        private const val REQUEST = 4711
        private const val MAX_SIDE = 2400
        private const val QUALITY = 85
    }
}
