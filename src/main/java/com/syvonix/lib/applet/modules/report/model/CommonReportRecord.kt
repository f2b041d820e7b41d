/*
 * Bundles app info, device info and a report timestamp together.
 */
package com.syvonix.lib.applet.modules.report.model

data class CommonReportRecord(
    val app_info: CommonAppInfo,
    val device_info: DeviceInfo,
    val report_time: Long
)
