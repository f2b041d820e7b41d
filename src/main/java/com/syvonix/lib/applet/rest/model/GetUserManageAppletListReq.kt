/*
 * Builds the request for a user's managed applet list. It signs appId, the JSON form of extList,
 * timestamp and uuid with the SDK secret.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.report.model.ExtDataEventInfo
import com.syvonix.lib.applet.security.SignUtils

data class GetUserManageAppletListReq(
    val appId: String,
    val extList: List<AppletInfoReqExt>
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        val extJsonStr = ExtDataEventInfo.extGSon.toJson(extList)
        // Entries go to SignUtils.sign in this fixed order, so changing a key, the order or the
        // extList serializer changes the sign.
        val signSrc = arrayOf(
            "appId=$appId",
            "extList=$extJsonStr",
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
        this.sign = SignUtils.sign(sdkSecret, encryptionType, *signSrc)
    }
}
