/*
 * Holds a name-to-IApi registry and per-applet allowed-name lists like the extension API manager,
 * but as a separate instance for web APIs. Unlike that manager, re-registering a name overwrites
 * it in place.
 */
package com.syvonix.lib.applet.sdk.impl

import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.sdk.api.IExtensionWebApiManager

internal class ExtensionWebApiManagerImpl : IExtensionWebApiManager {

    private val apiMap: MutableMap<String, IApi> by lazy { LinkedHashMap<String, IApi>() }

    private val localAppletApiWhiteLists = HashMap<String, List<String>?>()

    override fun registerApi(api: IApi) {
        api.apis()?.takeIf { it.isNotEmpty() }?.forEach {
            if (!it.isNullOrBlank()) {
                // Overwriting an existing key keeps its original position in the LinkedHashMap.
                // Order therefore reflects the first registration, while the value is the latest
                // IApi.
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
        // Blank names were never stored, so removing them does nothing. Names are removed
        // whichever IApi now holds them.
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
        return localAppletApiWhiteLists[appId]
    }

    override fun getRegisteredApis(): Map<String, IApi> {
        // The live map is returned, so callers see later registrations and removals.
        return apiMap
    }
}
