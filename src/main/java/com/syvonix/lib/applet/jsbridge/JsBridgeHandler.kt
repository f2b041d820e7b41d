/*
 * publishHandler fans events out and invoke queues API calls on the UI thread; the API manager
 * later answers through invokeCallback with this handler, which runs a script on the same engine.
 */
package com.syvonix.lib.applet.jsbridge

import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.service.j2v8.J2V8Engine
import org.json.JSONArray

/**
 * What the service's JS reaches as FinChatJSCore on V8: events it publishes go to the pages it
 * names (custom_event_… ones to the engine itself); its API calls run through the applet's API
 * manager on the main thread, and each result goes back to ServiceJSBridge by its callback id.
 */
class JsBridgeHandler(private val appService: AppService, private val engine: J2V8Engine) : JSBridgeListener {

    override fun getBridgeTag(): String = engine.getBridgeTag()

    fun publishHandler(event: String, params: String?, webViewIds: String?) {
        // Events starting with custom_event_ skip the pages: the engine dispatches them with the
        // raw id list.
        if (event.startsWith("custom_event_")) {
            engine.dispatchCustomEvent(event, params, webViewIds)
            return
        }
        // Malformed or absent JSON gives null ids; an entry that is not a number becomes 0, so
        // "[1,2]" gives {1,2} and "[1,\"x\"]" gives {1,0}.
        val ids = webViewIds?.let { runCatching { JSONArray(it) }.getOrNull() }
        appService.host.getPageManager()?.subscribeHandler(event, params, ids?.let { IntArray(it.length(), it::optInt) })
    }

    fun webPublishHandler(event: String, params: String?, webViewIds: String?) = publishHandler(event, params, webViewIds)

    /**
     * The numeric id goes on as its decimal string.
     */
    fun invokeHandler(event: String, params: String?, callbackId: Int) = invoke(event, params, callbackId.toString())

    fun webInvokeHandler(event: String, params: String?, callbackId: Int) = invokeHandler(event, params, callbackId)

    override fun invoke(eventName: String?, params: String?, callbackId: String) {
        // APIs show dialogs and start screens: they run on the main thread.
        appService.host.activity.runOnUiThread {
            appService.host.apisManager.handleEvent(Event(appService.host.appId, eventName, params, callbackId), this)
        }
    }

    override fun invokeCallback(callbackId: String?, result: String?) {
        // Both values are written into the script as they are, so result must already be JS text
        // such as JSON; a null becomes the word null.
        engine.executeJavaScript("ServiceJSBridge.invokeCallbackHandler($callbackId,$result)", null, null)
    }
}
