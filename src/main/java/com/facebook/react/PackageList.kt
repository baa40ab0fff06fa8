package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

/**
 * The packages of the app's React Native libraries; React Native's Gradle plugin would generate
 * this list from them. Each call gives a new mutable list.
 */
class PackageList(application: Application) {
  val packages: MutableList<ReactPackage>
    get() = mutableListOf(MainReactPackage())
}
