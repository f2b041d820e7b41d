/*
 * Turns a name-to-API map into a list of its APIs through ApiCollector; toApiList also takes a
 * null map as an empty one.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.IApi

/**
 * An API registered under several names is listed once.
 */
class CollectionUtils {

    companion object {

        fun copyValues(apis: Map<String, IApi>): Iterable<IApi> = ApiCollector.collectApis(apis)

        fun toApiList(apis: Map<String, IApi>?): List<IApi> = ApiCollector.collectApis(apis ?: emptyMap())
    }
}
