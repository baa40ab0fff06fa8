package com.drarotia.withyouprovider

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

    companion object {
        /**
         * Channel for urgent-result notifications. IMPORTANCE_HIGH channel (created below).
         * Content is generic — never patient details.
         */
        const val URGENT_CHANNEL = "urgent_results"
    }

    /**
     * Lazy, so the host and its package list are built on first access, once the application
     * context exists.
     */
    override val reactHost: ReactHost by lazy {
        // AppPackage contributes the With You native modules (DoctorVault, Recorder, UploadScheduler,
        // ReportCamera, AudioPlayer). getPackages() is a mutable list → appended directly.
        val packages = PackageList(this).packages.apply { add(AppPackage()) }

        getDefaultReactHost(
            context = applicationContext,
            packageList = packages,
        )
    }

    override fun onCreate() {
        super.onCreate()
        // The channel exists before React loads, so any notification posted later finds it.
        // Re-creating it on each launch keeps the user's importance setting.
        createUrgentResultsChannel()
        // If you opted-in for the New Architecture, we load the native entry point for this app.
        ReactNativeApplicationEntryPoint.loadReactNative(this)
    }

    private fun createUrgentResultsChannel() {
        val channel = NotificationChannel(
            URGENT_CHANNEL,
            "Urgent results",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "An urgent result needs you. Opens With You; never shows patient details."
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE // content hidden on the secure lock screen
        }
        // If the manager is null, no channel is created and nothing reports it.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
