package com.syvonix.lib.applet.service

import com.syvonix.lib.applet.main.host.Host

/**
 * The JS service of the applet that [host] runs; the engine that runs its scripts implements
 * executeJavaScript.
 */
abstract class AppService(val host: Host) : JSBridgeSender {

    /** Sends [event] with its JSON [params] to the service's subscribers. */
    fun publishCallback(event: String, params: String?) {
        sendToServiceJSBridge(event, params)
    }
}
