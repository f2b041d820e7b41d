/*
 * Connects the host to a J2V8 engine. It registers itself as the host's service bridge, and every
 * script sent through JSBridgeSender runs on that engine. The engine is built lazily on first use,
 * so the applet type is read at that moment.
 */
package com.syvonix.lib.applet.service

import android.webkit.ValueCallback
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.event.AppEvents
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.service.j2v8.J2V8AsyncEngine
import com.syvonix.lib.applet.service.j2v8.J2V8DebuggerEngine
import com.syvonix.lib.applet.service.j2v8.J2V8Engine
import com.syvonix.lib.applet.utils.MainThreadUtil

/**
 * The JS service of the applet that [host] runs: [start] builds its engine (the debugger engine
 * for a remote-debug applet), which loads the service and runs the scripts sent to it; the host
 * sends the service's events through it, and the engine stops when the host is destroyed.
 */
open class AppService(val host: Host) : JSBridgeSender {

    val finAppConfig get() = host.finAppConfig

    val finAppInfo get() = host.finAppInfo

    internal val webViewManager get() = host.getAppContext().webViewManager

    val appEvents by lazy { AppEvents(host.appId) }

    /**
     * The applet type chooses the engine once; a later change of appType does not swap it.
     */
    private val engine: J2V8Engine by lazy {
        if (finAppInfo.appType == "remoteDebug") J2V8DebuggerEngine(this) else J2V8AsyncEngine(this)
    }

    fun start() {
        // Set first, so the host has its bridge even while the engine is still starting.
        host.serviceBridge = this
        engine.createV8Executor()
        engine.initRemoteDebug()
        // Ties the engine's release to the host's lifecycle, so a destroyed host leaves no runtime
        // running.
        host.lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                engine.destroy()
            }
        })
    }

    override fun executeJavaScript(script: String, valueCallback: ValueCallback<String>?) {
        // On the engine's own thread, after the scripts sent before it was ready.
        engine.executeJavaScript(script, null, valueCallback)
    }

    /** Runs [runnable] on the main thread after [delay] ms. */
    fun postDelayed(runnable: Runnable, delay: Long) {
        // Runs on the main thread, not on the engine's thread.
        MainThreadUtil.getMainHandler().postDelayed(runnable, delay)
    }

    /** Sends [event] with its JSON [params] to the service's subscribers. */
    fun publishCallback(event: String, params: String?) {
        // With no view id and no callback, the event reaches the service bridge as a
        // subscribeHandler call.
        sendToServiceJSBridge(event, params)
    }
}
