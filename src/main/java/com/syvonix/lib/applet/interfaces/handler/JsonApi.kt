/*
 * Parses params into a JSONObject, which throws JSONException on invalid JSON.
 */
package com.syvonix.lib.applet.interfaces.handler

import org.json.JSONObject

abstract class JsonApi : AbstractApi<JSONObject>() {
    override fun parseParams(params: String): JSONObject = JSONObject(params)
}
