package com.syvonix.lib.applet.modules.report.model

/**
 * The record a private report sends: the common record of the host app, the device and the report
 * time.
 */
typealias PrivateReportRecord = CommonReportRecord
