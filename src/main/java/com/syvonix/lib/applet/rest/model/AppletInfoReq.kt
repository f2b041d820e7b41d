/*
 * Request for applet info whose signature covers every field plus the inherited timestamp and
 * uuid.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.ExtDataEventInfo
import com.syvonix.lib.applet.security.SignUtils

data class AppletInfoReq(
        val apiServer: String,
        val codeId: String,
        val confList: List<AppletInfoReqConf>,
        val extList: List<AppletInfoReqExt>,
        val type: String
) : BaseReq() {

    /**
     * Sets the inherited sign field, so it must run after all signed fields hold their final
     * values. The key=value pairs are passed in alphabetical key order, and changing the order or
     * the text of any pair changes the signature.
     */
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        // extList is serialized with ExtDataEventInfo.extGSon, while confList is serialized with
        // the common gSon.
        val extListJson = ExtDataEventInfo.extGSon.toJson(extList)
        this@AppletInfoReq.sign = SignUtils.sign(sdkSecret, encryptionType,
                "apiServer=$apiServer",
                "codeId=$codeId",
                "confList=" + gSon.toJson(confList),
                "extList=$extListJson",
                "timestamp=$timestamp",
                "type=$type",
                "uuid=$uuid"
        )
    }
}
