/*
 * Loads the class named by FinAppConfig.performanceRecordDelegate by reflection, and
 * dispatchPerformanceRecord passes each record to it, returning true only when a delegate exists.
 */
package com.syvonix.lib.applet.modules.log_delegate

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.sdk.model.Performance

internal object PerformanceRecordManager {
    private var delegate: IAppletPerformanceRecordDelegate? = null

    fun loadDelegate(finAppConfig: FinAppConfig) {
        finAppConfig.performanceRecordDelegate.let {
            // A null or empty name returns early and keeps any delegate loaded earlier.
            if (it.isNullOrEmpty()) return
            try {
                delegate = Class.forName(it).newInstance() as? IAppletPerformanceRecordDelegate
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun dispatchPerformanceRecord(
        appInfo: FinAppInfo,
        performance: Performance
    ): Boolean {
        return delegate?.let {
            it.appletReceivePerformanceRecords(appInfo, performance)
            true
        } ?: return false
    }
}
