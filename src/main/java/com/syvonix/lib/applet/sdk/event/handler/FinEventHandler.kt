/*
 * Callback interface whose three methods all default to returning null, so implementers override
 * only what they use.
 */
package com.syvonix.lib.applet.sdk.event.handler

@Suppress("unused")
interface FinEventHandler {

    fun invoke(event: String, callbackId: String?, any: Any?): Any? {
        return null
    }

    fun publish(event: String, viewIds: String?, any: Any?): Any? {
        return null
    }
    
    fun customInvoke(event: String, any: Any?): Any? {
        return null
    }

}
