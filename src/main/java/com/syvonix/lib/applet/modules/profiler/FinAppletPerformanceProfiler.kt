/*
 * Builds a performance entry from an applet event and stores it with that applet's main-process
 * performance manager.
 */
package com.syvonix.lib.applet.modules.profiler

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.event.AppletEvent
import com.syvonix.lib.applet.modules.performance.MainProcessPerformanceManagerImpl
import com.syvonix.lib.applet.sdk.model.Performance

/**
 * Turns each reported event into a performance entry of its applet, lasting from the event's start
 * until the report, and adds it to that applet's performance manager.
 */
class FinAppletPerformanceProfiler {

    fun report(event: AppletEvent, packName: String? = null) {
        // A pack name marks the entry as a package load; otherwise it is inner. Duration is the
        // current time minus the event's timestamp, so an event stamped at 1000 and reported at
        // 1250 lasts 250 ms.
        val performance = Performance(
            if (packName == null) Performance.EntryType.inner else Performance.EntryType.loadPackage,
            event.name,
            startTime = event.timestamp,
            duration = System.currentTimeMillis() - event.timestamp,
            packageName = packName
        )
        (FinAppClient.getPerformanceManager(event.appId) as MainProcessPerformanceManagerImpl).addPerformance(performance)
    }
}
