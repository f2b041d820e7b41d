/*
 * track adds an event with the current time and, when asked to report, logs every held event in
 * order and empties the list.
 */
package com.syvonix.lib.applet.main.event

import com.syvonix.lib.applet.modules.log.FLog

/**
 * The launch events of one applet: each tracked event is noted with its time; those not reported
 * at once are logged with the next one that is.
 */
class AppEvents(private val appId: String) {

    private val pending = mutableListOf<AppletEvent>()

    @Synchronized
    fun track(name: String, reportNow: Boolean = true) {
        pending.add(AppletEvent(appId, name, System.currentTimeMillis()))
        if (reportNow) {
            // After track("a", false) and track("b"), a is logged before b.
            pending.forEach { FLog.d("AppEvents", "${it.appId} ${it.name} ${it.timestamp}") }
            pending.clear()
        }
    }
}
