/*
 * Parses incoming params with the shared gSon instance into the given class type.
 */
package com.syvonix.lib.applet.interfaces.handler

import com.syvonix.lib.applet.modules.common.gSon

abstract class GsonApi<T>(private val type: Class<T>) : AbstractApi<T>() {
    override fun parseParams(params: String): T = gSon.fromJson(params, type)
}
