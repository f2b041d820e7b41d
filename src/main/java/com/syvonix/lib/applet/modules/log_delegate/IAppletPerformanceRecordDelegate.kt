package com.syvonix.lib.applet.modules.log_delegate

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.sdk.model.Performance

/**
 * App Performance record delegate. Public api!
 */
interface IAppletPerformanceRecordDelegate {

    /**
     * Receive performance records of the app.
     *
     * @param appInfo     App info.
     * @param performance Performance records.
     */
    fun appletReceivePerformanceRecords(appInfo: FinAppInfo, performance: Performance)

}
