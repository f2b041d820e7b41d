/*
 * Builds a launch request from an encrypted start string. decryptWith runs the decryptor, stamps
 * the raw string, the manager flag and a fallback app id onto the decrypted info, and keeps that
 * info. toFinAppInfo then lays the decrypted fields over the base launch info. Decrypted fields
 * appear only if decryptWith ran first; otherwise only targetAppId and qrCode are set.
 */
package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.gray.GrayConfigProvider
import com.syvonix.lib.applet.main.AppletInfoDecryptor
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.ext.valueOrDefault
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest

class DecryptFinAppletRequest internal constructor(val info: String, val qrCode: String?) :
    IFinAppletRequest() {

    internal var targetAppId: String? = null
    internal var isFromAppManager: Boolean = false

    override val type: Type = Type.DECRYPT

    private var decryptInfo: StartAppletDecryptInfo? = null

    internal fun decryptWith(decryptor: AppletInfoDecryptor): AppletInfoDecryptor.DecryptResult {
        val result = decryptor.decryptStartRequest(StartAppletDecryptRequest(info))
        val decryptInfo = result.info
        if (decryptInfo != null) {
            decryptInfo.mopQrCodeSign = info
            decryptInfo.isFromManager = isFromAppManager
            // targetAppId fills appId only when the request came from the app manager and
            // decryption gave no appId.
            if (decryptInfo.isFromManager && isNotNullOrEmpty(targetAppId)
                && decryptInfo.appId.isNullOrEmpty()
            ) {
                decryptInfo.appId = targetAppId
            }
        }
        // When decryption yields no info this stores null, so a later toFinAppInfo keeps
        // targetAppId as the appId.
        this.decryptInfo = result.info
        return result
    }

    override fun toFinAppInfo(): FinAppInfo {
        val info = super.toFinAppInfo()
        info.appId = targetAppId
        info.qrCode = qrCode
        decryptInfo?.let { decryptInfo ->
            info.appId = decryptInfo.appId
            info.codeId = decryptInfo.codeId
            info.startParams = decryptInfo.getStartParams()
            info.isFromManager = decryptInfo.isFromManager
            info.sequence = decryptInfo.sequence.valueOrDefault(-1)
            info.cryptInfo = this.info
            info.appType = decryptInfo.type
            // Gray version configs are looked up only for "release" applets, keyed by the appId
            // just set.
            if (info.appType == "release") {
                info.grayAppletVersionConfigs = GrayConfigProvider.getVersionConfigs(info.appId)
            }
            info.debugInfo = decryptInfo.debugInfo
        }
        // The base toFinAppInfo doesn't copy this flag, so it is copied here after all other
        // fields.
        info._componentAllowLoadApplet = _componentAllowLoadApplet
        return info
    }
}
