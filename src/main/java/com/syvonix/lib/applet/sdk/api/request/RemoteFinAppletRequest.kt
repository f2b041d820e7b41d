/*
 * Builds a request for a remote applet. Chained setters fill properties whose setters are private.
 * toFinAppInfo then turns them into the info object. When no appType was given it derives one from
 * the sequence, and it attaches gray version configs looked up by app id.
 */
package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.gray.GrayConfigProvider
import com.syvonix.lib.applet.modules.ext.lessThan
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.store.FinAppletType

/**
 * 用于请求远程小程序
 * @param apiServer 服务器地址
 * @param appId     AppId of tenant
 */
@Suppress("unused")
open class RemoteFinAppletRequest internal constructor(val apiServer: String, val appId: String) :
    IFinAppletRequest() {

    internal companion object {

        /**
         * Creates a request with an empty apiServer, through the private constructor, for internal
         * callers.
         */
        internal fun internalRequest(appId: String) = RemoteFinAppletRequest(appId)

    }

    private constructor(appId: String) : this("", appId)

    override val type: Type = Type.REMOTE

    var appType: String? = null
        private set

    var startParams: FinAppInfo.StartParams? = null
        private set

    /**
     * Null means no sequence was chosen; toFinAppInfo turns it into -1.
     */
    var sequence: Int? = null
        private set

    var offlineLibraryPath: String? = null
        private set

    var offlineAppletPath: String? = null
        private set

    @Deprecated("request will automatically setup appType")
    fun setAppType(appType: String): RemoteFinAppletRequest {
        this.appType = appType
        return this
    }

    @Deprecated("request will automatically setup appType")
    fun setAppType(appType: FinAppletType): RemoteFinAppletRequest {
        this.appType = appType.value
        return this
    }

    fun setStartParams(params: FinAppInfo.StartParams?): RemoteFinAppletRequest {
        this.startParams = params
        return this
    }

    fun setStartParams(params: Map<String, String>): RemoteFinAppletRequest {
        this.startParams = FinAppInfo.StartParams(params)
        return this
    }

    fun setSequence(sequence: Int?): RemoteFinAppletRequest {
        this.sequence = sequence
        return this
    }

    fun setOfflineParams(offlineLibraryPath: String?, offlineAppletPath: String?): RemoteFinAppletRequest {
        this.offlineLibraryPath = offlineLibraryPath
        this.offlineAppletPath = offlineAppletPath
        return this
    }

    /**
     * Example: with sequence unset it becomes -1, which is less than 0, so appType is "release";
     * after setSequence(3) it is "review". An appType set through the deprecated setters skips
     * this choice and is used as is.
     */
    override fun toFinAppInfo(): FinAppInfo {
        val finAppInfo = super.toFinAppInfo()
        finAppInfo.appId = appId
        finAppInfo.sequence = sequence.orDefault(-1)
        if (appType.isNullOrEmpty()) {
            finAppInfo.appType = if (finAppInfo.sequence.lessThan(0)) {
                "release"
            } else {
                "review"
            }
        } else {
            finAppInfo.appType = appType
        }
        finAppInfo.startParams = startParams
        // Reads the appId assigned a few lines above, so that assignment has to stay before this
        // lookup.
        finAppInfo.grayAppletVersionConfigs =
            GrayConfigProvider.getGrayAppletVersionConfigs(finAppInfo.appId)
        // Carries the base-class component flag over into the info.
        finAppInfo._componentAllowLoadApplet = _componentAllowLoadApplet
        return finAppInfo
    }
}
