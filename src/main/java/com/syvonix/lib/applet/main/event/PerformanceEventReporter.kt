/*
 * Turns each report into an AppletEvent and passes it to one lazily created profiler. There are
 * two paths: a plain report, and one that also passes a pack name.
 */
package com.syvonix.lib.applet.main.event

import com.syvonix.lib.applet.modules.profiler.FinAppletPerformanceProfiler

class PerformanceEventReporter: EventTracker {

    /**
     * Created on first report; Kotlin's default lazy is synchronized, so each reporter builds at
     * most one profiler.
     */
    val finAppletPerformanceProfiler: FinAppletPerformanceProfiler by lazy {
        FinAppletPerformanceProfiler()
    }

    fun reportEvent(appId: String, eventName: String, startTimeMills: Long) {
        // startTimeMills becomes the event's timestamp.
        val event = AppletEvent(appId, eventName, startTimeMills)
        finAppletPerformanceProfiler.report(event)
    }

    fun reportEventWithPack(appId: String, packName: String, eventName: String, startTimeMills: Long) {
        val event = AppletEvent(appId, eventName, startTimeMills)
        finAppletPerformanceProfiler.report(event, packName)
    }
}
