/*
 * Request for a given version of an applet, for a given user, signed with the SDK secret.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.SignUtils

data class AppletInfoVersionReq(val appId: String, val version: Int, val userId: String) : BaseReq() {

    /**
     * The pairs are in alphabetical key order and include the inherited timestamp and uuid, so it
     * runs after these are set.
     */
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        this@AppletInfoVersionReq.sign = SignUtils.sign(sdkSecret, encryptionType,
                "appId=$appId",
                "timestamp=$timestamp",
                "userId=$userId",
                "uuid=$uuid",
                "version=$version"
        )
    }
}
