/*
 * Stand-in for the Chrome DevTools inspector of the debugger engine: no remote debugging tool is
 * served, so it speaks to no debugger.
 */
package com.syvonix.lib.applet.script.inspector

import android.os.Handler
import org.json.JSONObject

object V8Inspector {

    fun createRoom(roomNumber: String) {
    }

    fun onAppVisible() {
    }

    fun setScriptUrlMap(map: Any) {
    }

    fun attach(messenger: V8Messenger, v8Handler: Handler) {
    }

    fun onMethod(method: String, message: JSONObject) {
    }
}
