/*
 * Custom APIs are registered and removed singly or in lists, and are looked up by name through
 * getRegisteredApis. A per-applet whitelist can be set, including null, or read.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.interfaces.IApi

/** The host's custom APIs for the applet's service (JS engine) side. */
interface IExtensionApiManager {
    fun registerApi(api: IApi)

    fun registerApis(apiList: List<IApi>)

    fun unregisterApi(api: IApi)

    fun unregisterApis(apiList: List<IApi>)

    fun setLocalAppletApiWhiteList(appId: String, list: List<String>?)

    fun getLocalAppletApiWhiteList(appId: String): List<String>?

    fun getRegisteredApis(): Map<String, IApi>
}
