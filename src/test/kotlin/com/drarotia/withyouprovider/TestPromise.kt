package com.drarotia.withyouprovider

import com.drarotia.withyouprovider.stubs.StandInReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** Calls a module method as JavaScript does, with a new promise that it gives back. */
fun call(method: (Promise) -> Unit) = TestPromise().also(method)

/** Plays JavaScript's side of a promise: remembers how the module settled it. */
class TestPromise : Promise {
    var settled = false; private set
    var value: Any? = null; private set
    var code: String? = null; private set
    var message: String? = null; private set

    override fun resolve(value: Any?) { settle(value, null, null) }
    override fun reject(code: String?, message: String?) = settle(null, code, message)
    override fun reject(code: String?, throwable: Throwable?) = settle(null, code, throwable?.message)
    override fun reject(code: String?, message: String?, throwable: Throwable?) = settle(null, code, message)
    override fun reject(throwable: Throwable) = settle(null, "E_UNKNOWN", throwable.message)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = settle(null, "E_UNKNOWN", throwable.message)
    override fun reject(code: String?, userInfo: WritableMap) = settle(null, code, null)
    override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap) = settle(null, code, throwable?.message)
    override fun reject(code: String?, message: String?, userInfo: WritableMap) = settle(null, code, message)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = settle(null, code, message)
    @Deprecated("") override fun reject(message: String) = settle(null, "E_UNKNOWN", message)

    private fun settle(value: Any?, code: String?, message: String?) {
        check(!settled) { "settled twice" }
        settled = true
        this.value = value
        this.code = code
        this.message = message
    }

    /** Runs the main looper, then checks the promise resolved and gives its value. */
    fun resolved(): Any? {
        idle()
        assertTrue("not settled", settled)
        assertEquals("rejected: $message", null, code)
        return value
    }

    /** Runs the main looper, then checks the promise was rejected with [expected]. */
    fun rejected(expected: String) {
        idle()
        assertEquals(expected, code)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The app's React context, from its React host once started, as React Native hands it on. */
fun reactContext(): StandInReactContext {
    val host = (RuntimeEnvironment.getApplication() as MainApplication).reactHost
    host.start()
    return host.currentReactContext as StandInReactContext
}

/** A module as React Native asks AppPackage for it. */
@Suppress("UNCHECKED_CAST")
fun <T> module(name: String): T = AppPackage().getModule(name, reactContext()) as T
