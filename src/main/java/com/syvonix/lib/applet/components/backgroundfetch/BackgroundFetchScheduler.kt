/*
 * Runs the client's interval update check on one background thread: first after one period, then
 * one period after each run ends.
 */
package com.syvonix.lib.applet.components.backgroundfetch

import android.app.Application
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.log.FLog
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Every [schedule]d period (in seconds) the SDK checks its applets for updates in the background. */
class BackgroundFetchScheduler {

    fun schedule(periodSeconds: Int, application: Application) {
        // A zero or negative period returns early and leaves any earlier schedule running.
        if (periodSeconds <= 0) return
        // The executor lives in the companion, so a new schedule from any instance replaces the
        // old one rather than adding a second.
        executor?.shutdownNow()
        executor = Executors.newSingleThreadScheduledExecutor().apply {
            scheduleWithFixedDelay({
                // A failing check is logged and swallowed, because an exception escaping a
                // fixed-delay task would stop all later runs.
                try {
                    FinAppClient.finAppManager?.intervalCheckForUpdates()
                } catch (t: Throwable) {
                    FLog.e("BackgroundFetch", "fetch failed for ${application.packageName}", t)
                }
            }, periodSeconds.toLong(), periodSeconds.toLong(), TimeUnit.SECONDS)
        }
    }

    companion object {
        private var executor: ScheduledExecutorService? = null
    }
}
