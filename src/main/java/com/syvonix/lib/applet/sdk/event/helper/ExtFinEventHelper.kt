/*
 * Public entry point that forwards page and service notifications, and handler registration, to
 * the internal dispatcher unchanged.
 */
package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.event.handler.ExtFinEventHandler
import org.json.JSONObject

object ExtFinEventHelper {
    
    fun notifyPageSubscribeHandler(
        host: Host,
        event: String,
        params: String?,
        viewIds: IntArray?,
        sign: String,
        extra: JSONObject? = null
    ) {
        ExtFinEventDispatcher.dispatchPublish(host, event, params, viewIds, sign, extra)
    }

    fun notifyServiceSubscribeHandler(
        host: Host,
        event: String,
        params: String?,
        viewId: Int,
        sign: String
    ) {
        // viewId is passed on as the service callback id, so the signature is checked against it
        // in that role.
        ExtFinEventDispatcher.dispatchServiceInvoke(host, event, params, viewId, sign)
    }

    /**
     * Registration is ignored unless plugin code is on the call stack.
     */
    fun registerEventHandler(handler: ExtFinEventHandler) {
        ExtFinEventDispatcher.addHandler(handler)
    }

    fun unregisterEventHandler(handler: ExtFinEventHandler) {
        ExtFinEventDispatcher.removeHandler(handler)
    }
}
