/*
 * Events come in through onEvent, or through onEventFromApplet, which only forwards to it. Each
 * event is added to the list under a lock on the list and then logged. getEvents hands out a copy
 * taken under the same lock.
 */
package com.syvonix.lib.applet.core.report

import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/** The main process's recorder: it keeps every event, newest last, for the reports to read. */
class HostEventRecorder : EventRecorder() {

    private val events = mutableListOf<JSONObject>()

    override fun onEvent(name: String, fields: Map<String, Any?>) {
        // The name is put after the fields, so a field that is also called "event" is replaced by
        // the name.
        val event = JSONObject(fields).put("event", name)
        synchronized(events) { events += event }
        FLog.d("EventRecorder", event.toString())
    }

    internal fun onEventFromApplet(name: String, fields: Map<String, Any?>) = onEvent(name, fields)

    fun getEvents(): List<JSONObject> = synchronized(events) { events.toList() }
}
