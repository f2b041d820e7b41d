/*
 * Handles one API call with string params, either synchronously or through an async callback.
 */
package com.syvonix.lib.applet.interfaces.handler

import com.syvonix.lib.applet.interfaces.ICallback

interface ApiHandler {

    fun invokeSync(event: String, params: String): String?

    fun invokeAsync(event: String, params: String, callback: ICallback)
}
