/*
 * Keeps a registry of extension APIs, keyed by each API name an IApi declares, plus per-applet
 * lists of allowed API names. Registration and removal go name by name. getRegisteredApis exposes
 * the live map rather than a copy.
 */
package com.syvonix.lib.applet.sdk.impl

import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.sdk.api.IExtensionApiManager

internal class ExtensionApiManagerImpl : IExtensionApiManager {

    private val apiMap: MutableMap<String, IApi> by lazy { LinkedHashMap<String, IApi>() }

    private val localAppletApiWhiteLists = HashMap<String, List<String>?>()

    override fun registerApi(api: IApi) {
        api.apis()?.takeIf { it.isNotEmpty() }?.forEach {
            if (!it.isNullOrBlank()) {
                // Removing before putting moves the name to the end of the LinkedHashMap, so
                // iteration order follows the latest registration. A later IApi that claims the
                // same name replaces the earlier one.
                if (apiMap.containsKey(it)) {
                    apiMap.remove(it)
                }
                apiMap[it] = api
            }
        }
    }

    override fun registerApis(apiList: List<IApi>) {
        if (apiList.isEmpty()) {
            return
        }
        apiList.forEach {
            registerApi(it)
        }
    }

    override fun unregisterApi(api: IApi) {
        if (apiMap.isEmpty()) {
            return
        }
        // Each listed name is removed, even if another IApi has since taken it over.
        api.apis()?.takeIf { it.isNotEmpty() }?.forEach {
            apiMap.remove(it)
        }
    }

    override fun unregisterApis(apiList: List<IApi>) {
        if (apiMap.isEmpty()) {
            return
        }
        apiList.forEach {
            unregisterApi(it)
        }
    }

    override fun setLocalAppletApiWhiteList(appId: String, list: List<String>?) {
        localAppletApiWhiteLists[appId] = list
    }

    override fun getLocalAppletApiWhiteList(appId: String): List<String>? {
        // Returns null both when nothing was set and when null was set explicitly.
        return localAppletApiWhiteLists[appId]
    }

    override fun getRegisteredApis(): Map<String, IApi> {
        return apiMap
    }
}
