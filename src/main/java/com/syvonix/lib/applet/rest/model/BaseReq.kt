/*
 * Base request carrying a Unix-seconds timestamp and a random UUID, which generateSign signs into
 * sign.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.SignUtils
import java.util.UUID

open class BaseReq(
    var timestamp: Long = System.currentTimeMillis() / 1000,
    var uuid: String = UUID.randomUUID().toString(),
    var sign: String = ""
) {

    /**
     * Call this after any change to timestamp or uuid, because sign is not refreshed on its own.
     */
    open fun generateSign(sdkSecret: String, encryptionType: String) {
        this.sign = SignUtils.sign(
            sdkSecret, encryptionType,
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    }
}
