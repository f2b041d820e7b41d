/*
 * Request for an organization's domain certificates, with organId added to the signed fields.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.SignUtils

data class DomainCrtReq(
    val organId: String,
    val validateDomainCrt: Map<String, ValidateDomainCrtValue>? = null
) : BaseReq() {

    /**
     * Signs organId, timestamp and uuid in alphabetical order; validateDomainCrt is left out.
     */
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        this.sign = SignUtils.sign(
            sdkSecret, encryptionType,
            "organId=$organId",
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    }
}
