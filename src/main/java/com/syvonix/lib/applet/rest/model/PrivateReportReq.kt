/*
 * Request body pairing a private report record with device info; resetData refreshes its timestamp
 * and uuid, then signs it.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord

import java.util.UUID

data class PrivateReportReq(
    val data: PrivateReportRecord,
    val exp: PrivateReportExp
) : BaseReq() {
    fun resetData(sdkSecret: String, encryptionType: String) {
        // Seconds since the epoch, not milliseconds.
        timestamp = System.currentTimeMillis() / 1000
        uuid = UUID.randomUUID().toString()
        generateSign(sdkSecret, encryptionType)
    }
}
