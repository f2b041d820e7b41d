/*
 * Turns a name-to-API map into a list of its distinct API objects, in map iteration order.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.IApi

object ApiCollector {

    fun collectApis(apiMap: Map<String, IApi>): List<IApi> {
        val list = arrayListOf<IApi>()
        for ((_, api) in apiMap) {
            if (api != null && !list.contains(api)) {
                list.add(api)
            }
        }
        return list
    }
}
