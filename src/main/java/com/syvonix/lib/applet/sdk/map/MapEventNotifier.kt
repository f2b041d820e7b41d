/*
 * Serialises map events and forwards them through ExtFinEventHelper, each signed by SignUtils over
 * the event name and payload. notifyMapEvent sends a mapId/eventName/detail payload to the page on
 * the single custom_event_onMapTask channel, routed by mapId. notifyService sends a string the
 * caller has already built to the service side.
 */
package com.syvonix.lib.applet.sdk.map

import com.syvonix.lib.applet.security.sign.event.SignUtils
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper
import org.json.JSONObject

object MapEventNotifier {

    private fun buildEventJson(
        mapId: String,
        eventName: String,
        detail: JSONObject?,
        extra: JSONObject?
    ): String = JSONObject().apply {
        put("mapId", mapId)
        put("eventName", eventName)
        if (detail != null) {
            put("detail", detail)
        }
        // Extra keys are copied flat after the fixed ones, so an extra key named mapId, eventName
        // or detail replaces that value.
        if (extra != null) {
            for (key in extra.keys()) {
                put(key, extra.get(key))
            }
        }
    }.toString()

    fun notifyService(host: Host, event: String, params: String) {
        ExtFinEventHelper.notifyServiceSubscribeHandler(
            host,
            event,
            params,
            0,
            SignUtils.sign(event, params, 0)
        )
    }

    fun notifyMapEvent(
        host: Host,
        mapId: String,
        eventName: String,
        detail: JSONObject? = null,
        extra: JSONObject? = null
    ) {
        val params = buildEventJson(mapId, eventName, detail, extra)
        ExtFinEventHelper.notifyPageSubscribeHandler(
            host,
            "custom_event_onMapTask",
            params,
            null,
            SignUtils.sign("custom_event_onMapTask", params, null),
            JSONObject().apply { put("mapId", mapId) }
        )
    }

}
