/*
 * Stand-in for the debugger engine's DevTools messenger: no remote debugging tool is served, so
 * protocol messages reach no inspector and responses go nowhere.
 */
package com.syvonix.lib.applet.script.inspector

import android.os.Handler
import com.eclipsesource.v8.V8
import org.json.JSONObject

class V8Messenger(private val v8: V8, private val mainHandler: Handler) {

    fun dispatchProtocolMessage(message: String) {
    }

    fun sendResponse(id: Long, method: String, params: JSONObject?) {
    }
}
