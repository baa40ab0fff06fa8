// Stand-in for React Native's React host and its JavaScript instance, which need the JNI half:
// start() creates a StandInReactContext, whose JavaScript side records what is sent to it.
// Members the app never calls throw.
package com.drarotia.withyouprovider.stubs

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactContext
import com.facebook.react.interfaces.TaskInterface
import com.facebook.react.runtime.internal.bolts.Task
import java.lang.reflect.Proxy

class StandInReactHost(private val context: Context, val packages: List<ReactPackage>) :
    ReactHost by unsupported(ReactHost::class.java) {

    private val listeners = mutableListOf<ReactInstanceEventListener>()
    private var reactContext: StandInReactContext? = null

    override val currentReactContext: ReactContext? get() = reactContext

    override fun addReactInstanceEventListener(listener: ReactInstanceEventListener) { listeners.add(listener) }

    override fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) { listeners.remove(listener) }

    /** Creates the React context once and tells the listeners. */
    override fun start(): TaskInterface<Void> {
        if (reactContext == null) {
            val created = StandInReactContext(context)
            reactContext = created
            listeners.toList().forEach { it.onReactContextInitialized(created) }
        }
        return Task.forResult(null)
    }
}

/** A React context whose JavaScript side records every call made on a JavaScript module. */
class StandInReactContext(base: Context) : BridgeReactContext(base) {

    data class Call(val module: Class<*>, val method: String, val args: List<Any?>)

    val sent = mutableListOf<Call>()

    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        jsInterface.cast(Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
            sent.add(Call(jsInterface, method.name, args?.toList().orEmpty()))
            null
        })

    override fun hasActiveReactInstance() = true
}

private fun <T> unsupported(type: Class<T>): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
        throw UnsupportedOperationException("the stand-in React host has no ${method.name}")
    })
