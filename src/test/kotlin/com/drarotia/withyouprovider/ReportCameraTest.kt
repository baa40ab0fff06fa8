/*
 * Runs ReportCameraModule against a real Activity, with the test playing the camera app. It reads
 * the capture intent's output URI, writes a JPEG there and delivers the activity result through
 * StandInReactContext. The tests check that the saved photo is upright, scaled and alone in
 * report-photos, that a cancel resolves an empty string and deletes the raw file, which conditions
 * reject a photo request, and that discard deletes only inside report-photos.
 */
package com.drarotia.withyouprovider

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.drarotia.withyouprovider.stubs.StandInReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportCameraTest {

    private val app = RuntimeEnvironment.getApplication()
    private val photos = File(app.cacheDir, "report-photos")
    private lateinit var ctx: StandInReactContext
    private lateinit var camera: ReportCameraModule
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // FileProvider caches its roots per authority, and each test has a new cache folder.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        ctx = reactContext()
        camera = module("ReportCamera")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // onHostResume makes the activity the context's current one, which takePhoto needs in
        // order to launch the camera.
        ctx.onHostResume(activity)
    }

    private fun takePhoto() = call { camera.takePhoto(it) }

    /** Plays the camera app: the URI it was asked to write to. */
    private fun cameraOutput(): Uri {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        return started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    }

    @Test
    fun aSidewaysPhotoComesBackUprightAndScaledAndTheRawCaptureIsGone() {
        val photo = takePhoto()
        val output = cameraOutput()
        val shot = File.createTempFile("shot", ".jpg")
        shot.outputStream().use {
            // The test writes a 3000×1500 landscape JPEG whose EXIF orientation says it must be
            // turned 90°.
            Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        ExifInterface(shot.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        app.contentResolver.openOutputStream(output)!!.use { it.write(shot.readBytes()) }

        // The module must accept 4711 as its request code for this result to settle the photo.
        ctx.onActivityResult(activity, 4711, Activity.RESULT_OK, null)
        val saved = File(photo.resolved() as String)
        assertEquals(photos.canonicalPath, saved.parentFile!!.canonicalPath)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(saved.path, bounds)
        // Trace: turning the image gives 1500×3000, and the saved file is 1200×2400, so both sides
        // are scaled by 0.8.
        assertEquals(1200 to 2400, bounds.outWidth to bounds.outHeight)
        // Only the saved file may remain, which shows the raw capture was deleted.
        assertEquals(listOf(saved.name), photos.list()!!.toList())
    }

    @Test
    fun aCancelResolvesEmptyAndDeletesTheRawFile() {
        val photo = takePhoto()
        app.contentResolver.openOutputStream(cameraOutput())!!.use { it.write(1) }
        ctx.onActivityResult(activity, 4711, Activity.RESULT_CANCELED, null)
        assertEquals("", photo.resolved())
        assertTrue(photos.list()!!.isEmpty())
    }

    @Test
    fun takePhotoRejectsWithoutActivityWhileInFlightOrWithoutCameraApp() {
        takePhoto()
        // A second request while the first is still pending rejects with E_CAMERA; the cancel then
        // frees the module for the next case.
        takePhoto().rejected("E_CAMERA")
        ctx.onActivityResult(activity, 4711, Activity.RESULT_CANCELED, null)

        // With checkActivities(true), Robolectric only starts intents that an installed activity
        // handles, so the capture intent finds no camera app and is rejected with E_NO_CAMERA.
        shadowOf(app).checkActivities(true)
        takePhoto().rejected("E_NO_CAMERA")

        // With no host activity left, takePhoto rejects with E_CAMERA again.
        ctx.onHostDestroy()
        takePhoto().rejected("E_CAMERA")
    }

    @Test
    fun discardDeletesOnlyInsideReportPhotos() {
        val photo = File(photos.apply { mkdirs() }, "page-1.jpg").apply { writeText("x") }
        val outside = File(app.cacheDir, "page-2.jpg").apply { writeText("x") }
        call { camera.discard(photo.path, it) }.resolved()
        // Discarding a path outside report-photos still resolves, but the file is left in place.
        call { camera.discard(outside.path, it) }.resolved()
        assertFalse(photo.exists())
        assertTrue(outside.exists())
    }
}
