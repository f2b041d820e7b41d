/*
 * Internal bridge that passes invoke and custom invoke requests to the dispatcher, which checks
 * the signature and picks the handler registered for the host.
 */
package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler

internal object FinSubscribeHelper {

    fun invokeSubscribeHandler(
        host: Host,
        event: String,
        params: String?,
        callbackId: String?,
        eventHandler: FinEventHandler?,
        sign: String
    ) {
        // Nothing is returned or reported when the signature fails or no handler matches the host.
        ExtFinEventDispatcher.dispatchInvoke(host, event, params, callbackId, eventHandler, sign)
    }
    
    fun customInvokeSubscribeHandler(
        host: Host,
        event: String,
        any: Any?,
        eventHandler: FinEventHandler?,
        sign: String
    ) {
        ExtFinEventDispatcher.dispatchCustomInvoke(host, event, any, eventHandler, sign)
    }
}
