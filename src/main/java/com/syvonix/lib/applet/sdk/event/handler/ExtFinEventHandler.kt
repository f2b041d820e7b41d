/*
 * Base for plugin event handlers whose hooks all default to no-ops.
 */
package com.syvonix.lib.applet.sdk.event.handler

import com.syvonix.lib.applet.main.host.Host

abstract class ExtFinEventHandler(host: Host) {

    /**
     * Captured once at construction; the dispatcher routes an event here only when this value
     * equals the calling host's hashCode.
     */
    val hostId: Int = host.hashCode()

    open fun publish(event: String, params: String?, viewIds: String?, eventHandler: FinEventHandler?) {
        // NoOp
    }

    open fun invoke(event: String, params: String?, callbackId: String?, eventHandler: FinEventHandler?) {
        // NoOp
    }
    
    open fun customInvoke(event: String, any: Any?, eventHandler: FinEventHandler?) {
        // NoOp
    }
}
