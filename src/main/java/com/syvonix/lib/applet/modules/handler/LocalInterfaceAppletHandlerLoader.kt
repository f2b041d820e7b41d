/*
 * Declares the host-side handler for local-interface applets and loads it by class name through
 * reflection. The loader returns a new instance on each call. A blank name gives null at once, and
 * a class of another type gives null through the safe cast. Exceptions from finding or
 * constructing the class are logged and also give null.
 */
package com.syvonix.lib.applet.modules.handler

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.UserCryptoKey
import com.syvonix.lib.applet.sdk.api.request.LocalInterfaceFinAppletRequest

/**
 * The host's handler for applets that it serves itself (local-interface applets), named by class
 * in the config's localInterfaceAppletHandlerClass.
 */
abstract class LocalInterfaceAppletHandler {
    abstract fun navigateToMiniProgram(
        context: Context,
        request: LocalInterfaceFinAppletRequest,
        callback: FinCallback<String>
    )

    abstract fun getLatestUserKey(context: Context, finAppInfo: FinAppInfo, callback: FinSimpleCallback<UserCryptoKey>)
}

object LocalInterfaceAppletHandlerLoader {

    /** A new handler of the named class (public no-arg constructor), or null. */
    fun load(className: String?): LocalInterfaceAppletHandler? {
        if (className.isNullOrBlank()) return null
        return try {
            // getDeclaredConstructor finds the no-arg constructor. A missing or inaccessible one
            // throws and ends in the catch.
            Class.forName(className).getDeclaredConstructor().newInstance() as? LocalInterfaceAppletHandler
        } catch (e: Exception) {
            FLog.e("LocalInterfaceHandler", "load $className failed", e)
            null
        }
    }
}
