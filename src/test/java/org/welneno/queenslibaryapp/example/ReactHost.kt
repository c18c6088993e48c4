/*
 * Builds React Native's ReactApplicationContext over dynamic proxies instead of a running bridge,
 * then takes the Reader module from ReaderPackage. The queue proxy runs each posted task at once
 * on the caller's thread and claims to be on every thread. As a result, module code meant for
 * React's queues runs synchronously. Emitted events go to onEvent, and call waits for a module
 * callback while idling the main looper.
 */
package org.welneno.queenslibaryapp.example

import android.app.Activity
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.welneno.queenslibaryapp.ReaderModule
import org.welneno.queenslibaryapp.ReaderPackage

/**
 * React Native's part: the context that hands the "Reader" module its activity, and the event
 * emitter that JS listens on. The JS runtime itself is not here.
 */
class ReactHost(val activity: Activity, val onEvent: (String, Any?) -> Unit) {

    val context = ReactApplicationContext(activity)

    val reader: ReaderModule

    init {
        val emitter = proxy(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) { name, args ->
            if (name == "emit") onEvent(args[0] as String, args.getOrNull(1))
        }
        // Answers true to isOnThread, and to runOnQueue where that returns a Boolean; other queue
        // methods get false or null.
        val queue = proxy(MessageQueueThread::class.java) { name, args ->
            if (name == "runOnQueue") (args[0] as Runnable).run()
            name == "isOnThread" || name == "runOnQueue"
        }
        // Every queue the configuration is asked for is that one queue.
        val queues = proxy(ReactQueueConfiguration::class.java) { _, _ -> queue }
        // getJSModule gives the emitter whatever module class is asked for.
        context.initializeWithInstance(proxy(CatalystInstance::class.java) { name, _ ->
            when (name) {
                "getReactQueueConfiguration" -> queues
                "getJSModule" -> emitter
                else -> null
            }
        })
        // Resuming gives the context its current activity before the module is made.
        context.onHostResume(activity)
        reader = ReaderPackage().createNativeModules(context).single() as ReaderModule
    }

    /**
     * Calls a module method as JS does, and returns what its callback got, running the main
     * looper meanwhile as Android would.
     */
    fun call(method: (Callback) -> Unit): List<Any?> {
        val answers = LinkedBlockingQueue<List<Any?>>()
        // The callback may fire on another thread, hence the blocking queue; only the first answer
        // is returned.
        method(Callback { args -> answers.add(args.toList()) })
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(activity.mainLooper).idle()
            answers.poll(20, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("No callback within 30 s")
    }

    /**
     * Answers of void methods are dropped. A null answer to a boolean method becomes false, since
     * a proxy may not return null for a primitive; for example, the queue's isOnThread gives true,
     * while an unknown boolean gives false.
     */
    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            answer(method.name, args ?: arrayOf()).takeIf { method.returnType != Void.TYPE }
                ?: if (method.returnType == java.lang.Boolean.TYPE) false else null
        })
}
