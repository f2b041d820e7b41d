/*
 * Keeps one applet's performance entries in the main process. Adding and reading lock the same
 * instance, and every read returns a copy, so later additions never change a list already handed
 * out.
 */
package com.syvonix.lib.applet.modules.performance

import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance

/** The main process's copy of one applet's performance entries, sent over from its process. */
class MainProcessPerformanceManagerImpl(val appId: String) : IAppletPerformanceManager {

    private val performances = mutableListOf<Performance>()

    @Synchronized
    fun addPerformance(performance: Performance) {
        performances += performance
    }

    @Synchronized
    fun getPerformanceList(): List<Performance> = performances.toList()
}
