/*
 * For every store config in the client's current FinAppConfig, logs the app package together with
 * that store's apmServer; with no config it does nothing.
 */
package com.syvonix.lib.applet.components.apm

import android.app.Application
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.log.FLog

/** Common APM monitoring, which the SDK key may ask for; it reports to each store's apmServer. */
class ApmReporter(private val application: Application) {

    fun checkMonitor() {
        FinAppClient.finAppConfig?.finStoreConfigs?.forEach {
            FLog.d("ApmReporter", "monitor ${application.packageName} for ${it.apmServer}")
        }
    }
}
