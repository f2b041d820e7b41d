/*
 * Instantiates a network config handler class by name through reflection.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkConfigHandler

/**
 * Creates the host's network config handler from the class name that FinAppConfig holds.
 */
object NetWorkConfigHandlerFactory {

    /**
     * Null without a class name, or when the class cannot be created as a handler.
     */
    fun createNetWorkConfigHandler(className: String?): IAppletNetWorkConfigHandler? {
        if (className.isNullOrBlank()) return null
        return try {
            // newInstance needs a public no-argument constructor. A class that loads but is not a
            // handler gives null through as? without logging, while load or construction failures
            // are logged.
            Class.forName(className).newInstance() as? IAppletNetWorkConfigHandler
        } catch (e: Exception) {
            FLog.e("NetWorkConfigHandlerFactory", "createNetWorkConfigHandler $className", e)
            null
        }
    }
}
