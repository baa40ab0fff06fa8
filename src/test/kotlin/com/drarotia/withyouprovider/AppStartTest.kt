/*
 * Boots MainApplication under Robolectric and checks what startup leaves behind: a high-importance
 * urgent channel that stays private on the lock screen, SoLoader and New Architecture loading as
 * recorded by ShadowSoLoader, and a React host whose packages include the app's own. Further tests
 * read the manifest's launcher activity, its theme and the app name. The last one asks AppPackage
 * for each module by name and compares the result with its module-info provider.
 */
package com.drarotia.withyouprovider

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.drarotia.withyouprovider.stubs.ShadowSoLoader
import com.drarotia.withyouprovider.stubs.StandInReactHost
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.shell.MainReactPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * Robolectric creates the manifest's application class before each test, so MainApplication's
     * startup has already run when these assertions read its results.
     */
    private val app = RuntimeEnvironment.getApplication() as MainApplication

    @Test
    fun startCreatesTheUrgentChannelAndLoadsReactNative() {
        val channel = app.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(MainApplication.URGENT_CHANNEL)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals(Notification.VISIBILITY_PRIVATE, channel.lockscreenVisibility)

        // ShadowSoLoader's flags are only set if startup went through SoLoader during application
        // creation.
        assertTrue(ShadowSoLoader.initialized)
        assertTrue("react_newarchdefaults" in ShadowSoLoader.loaded)
        assertTrue(DefaultNewArchitectureEntryPoint.bridgelessEnabled)

        // In tests the app's reactHost is a StandInReactHost, which exposes the package list it
        // was built with.
        val packages = (app.reactHost as StandInReactHost).packages
        assertTrue(packages.any { it is MainReactPackage })
        assertTrue(packages.any { it is AppPackage })
    }

    @Test
    fun mainActivityIsTheLauncherInAppTheme() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails if no activity, or more than one, answers the launcher intent.
        val activity = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        assertEquals(MainActivity::class.java.name, activity.name)
        assertEquals(R.style.AppTheme, activity.themeResource)
        assertEquals("With You", app.getString(R.string.app_name))
    }

    @Test
    fun registryGivesTheFiveModulesAsTurboModules() {
        // The order matters: the names of the returned modules are compared with this list as a
        // list, not as a set.
        val names = listOf("DoctorVault", "Recorder", "UploadScheduler", "ReportCamera", "AudioPlayer")
        val ctx = reactContext()
        val modules = names.map { AppPackage().getModule(it, ctx)!! }
        assertEquals(names, modules.map { it.name })
        // An unregistered name must give null rather than throwing, which is what makes the `!!`
        // above a check on each of the five names.
        assertNull(AppPackage().getModule("Camera", ctx))

        val infos: Map<String, ReactModuleInfo> = AppPackage().getReactModuleInfoProvider().getReactModuleInfos()
        assertEquals(names.toSet(), infos.keys)
        assertTrue(infos.values.all { it.isTurboModule })
    }
}
