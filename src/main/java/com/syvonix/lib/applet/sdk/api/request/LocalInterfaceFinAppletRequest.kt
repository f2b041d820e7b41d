/*
 * Builds a request for a locally served applet interface, identified by an API server and app id.
 * Optional settings sit in properties with private setters, so they can only be filled through the
 * chained setters, each of which returns the same instance. toFinAppInfo then copies them onto the
 * info produced by the base class.
 */
package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.DebugInfo
import com.syvonix.lib.applet.modules.store.FinAppletType

@Suppress("unused")
class LocalInterfaceFinAppletRequest internal constructor(
    val apiServer: String,
    val appId: String
) : IFinAppletRequest() {
    override val type: Type = Type.LOCAL_INTERFACE

    var extraData: Map<String, Any?>? = null
        private set

    var startParams: FinAppInfo.StartParams? = null
        private set

    /**
     * Defaults to RELEASE when setAppType is never called; toFinAppInfo stores only its value
     * string.
     */
    var appType: FinAppletType = FinAppletType.RELEASE
        private set

    var debugInfo: DebugInfo? = null
        private set

    var forceUpdate: Boolean = false
        private set

    fun setAppType(appType: FinAppletType): LocalInterfaceFinAppletRequest {
        this.appType = appType
        return this
    }

    fun setStartParams(params: FinAppInfo.StartParams?): LocalInterfaceFinAppletRequest {
        this.startParams = params
        return this
    }

    fun setDebugInfo(debugInfo: DebugInfo): LocalInterfaceFinAppletRequest {
        this.debugInfo = debugInfo
        return this
    }

    fun setForceUpdate(forceUpdate: Boolean): LocalInterfaceFinAppletRequest {
        this.forceUpdate = forceUpdate
        return this
    }

    fun setExtraData(extraData: Map<String, Any?>?): LocalInterfaceFinAppletRequest {
        this.extraData = extraData
        return this
    }

    /**
     * Starts from the base-class info and overwrites its fields, so the values set here win;
     * requestType becomes the enum name, LOCAL_INTERFACE.
     */
    override fun toFinAppInfo(): FinAppInfo {
        val finAppInfo = super.toFinAppInfo()
        finAppInfo.appId = appId
        finAppInfo.requestType = type.name
        finAppInfo.appType = appType.value
        finAppInfo.startParams = startParams
        finAppInfo.isForceUpdate = forceUpdate
        finAppInfo.extraData = extraData
        finAppInfo.debugInfo = debugInfo
        return finAppInfo
    }
}
