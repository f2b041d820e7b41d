/*
 * Holds the credentials and server settings for one applet store and canonicalizes them at
 * construction. The init block trims keys and URLs, derives the APM server and an MD5 store name
 * from the API server, reshapes the prefix and limits the crypt type.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.core.license.SdkKeyCheckResult
import com.syvonix.lib.applet.modules.ext.normalize
import com.syvonix.lib.applet.utils.MD5Utils

data class FinStoreConfig @JvmOverloads constructor(
    var sdkKey: String,
    var sdkSecret: String,
    var apiServer: String,
    var apmServer: String,
    @Deprecated(message = "unnecessary")
    var apiPrefix: String,
    val fingerprint: String,
    var cryptType: String,
    var encryptServerData: Boolean = false,
    var enablePreloadFramework: Boolean = true
) {

    companion object {
        internal const val API_PREFIX = "/api/v1/mop/"

        internal const val API_PREFIX_V2 = "/api/v2/mop/"

        internal const val LOCAL_FIN_STORE_NAME = "localApplets"

        internal const val LOCAL_ASSETS_FIN_STORE_NAME = "localAssetsApplets"

        @JvmField
        internal val LOCAL_FIN_STORE_NAME_MD5 = MD5Utils.getMD5String(LOCAL_FIN_STORE_NAME)

        @JvmField
        internal val LOCAL_ASSETS_FIN_STORE_NAME_MD5 = MD5Utils.getMD5String(LOCAL_ASSETS_FIN_STORE_NAME)
    }

    internal val sdkKeyInfo
        get() = SdkKeyCheckResult.check(sdkKey)

    /**
     * True when external verification is on, the SDK key passes its check, or the API server is
     * literally "localApplets".
     */
    val isOffline
        get() = externalVerify || sdkKeyInfo?.isValid() == true || apiServer == "localApplets"

    var externalVerify: Boolean = false
    var netDiskUploadSliceSize: Int = 1024 * 1024
    val storeName: String

    var encryptUserId = false

    init {
        sdkKey = sdkKey.normalize()
        sdkSecret = sdkSecret.normalize()
        apiServer = apiServer
            .removeSuffix("/")
            .normalize()
        // An empty apmServer falls back to the already cleaned apiServer.
        apmServer = (if (apmServer.isNotEmpty()) apmServer.removeSuffix("/") else apiServer).normalize()
        storeName = MD5Utils.getMD5String(apiServer)
        // For example, "api/v1" and "/api/v1/" both become "/api/v1/".
        apiPrefix = "/${apiPrefix.removePrefix("/").removeSuffix("/")}/"
        // Any other value, including lowercase "md5", becomes "MD5".
        if (cryptType != "MD5" && cryptType != "SM") cryptType = "MD5"
    }
}
