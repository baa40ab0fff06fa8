// Stand-in for React Native's JNI half (SoLoader's libraries, native maps, the React host's
// JavaScript instance), which cannot load on a JVM. Robolectric shadows, listed in
// src/test/resources/robolectric.properties; the code under src/main runs unchanged on them.
package com.drarotia.withyouprovider.stubs

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.runtime.BindingsInstaller
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.cxxreactpackage.CxxReactPackage
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/** Loads no native library; remembers which were asked for. */
@Implements(SoLoader::class, isInAndroidSdk = false)
class ShadowSoLoader {
    companion object {
        val loaded = mutableListOf<String>()
        var initialized = false

        @JvmStatic @Implementation
        fun init(context: Context, mapping: ExternalSoMapping) { initialized = true }

        @JvmStatic @Implementation
        fun loadLibrary(name: String): Boolean = loaded.add(name)

        @JvmStatic @Resetter
        fun reset() {
            loaded.clear()
            initialized = false
        }
    }
}

/** Maps made for JavaScript are Java-only maps instead of native ones. */
@Implements(Arguments::class, isInAndroidSdk = false)
class ShadowArguments {
    companion object {
        @JvmStatic @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}

/** The default React host is the plain [StandInReactHost]. */
@Implements(DefaultReactHost::class, isInAndroidSdk = false)
class ShadowDefaultReactHost {
    companion object {
        @JvmStatic @Implementation
        fun getDefaultReactHost(
            context: Context,
            packageList: List<ReactPackage>,
            jsMainModulePath: String,
            jsBundleAssetPath: String,
            jsBundleFilePath: String?,
            jsRuntimeFactory: JSRuntimeFactory?,
            useDevSupport: Boolean,
            cxxReactPackageProviders: List<(ReactContext) -> CxxReactPackage>,
            exceptionHandler: (Exception) -> Unit,
            bindingsInstaller: BindingsInstaller?,
        ): ReactHost = StandInReactHost(context, packageList)
    }
}
