/*
 * Adapts string-param calls to a typed form. The final ApiHandler overrides run parseParams on
 * every call and pass the result to the typed overloads, so parse errors surface from those calls.
 */
package com.syvonix.lib.applet.interfaces.handler

import com.syvonix.lib.applet.interfaces.ICallback

abstract class AbstractApi<T> : ApiHandler {

    open fun invokeSync(event: String, params: T): String? = null

    open fun invokeAsync(event: String, params: T, callback: ICallback) {
        TODO("onInvokeAsync NOT implemented, You can see this error when onInvokeSync returned null for $event event")
    }

    final override fun invokeSync(event: String, params: String): String? {
        return invokeSync(event, parseParams(params))
    }

    final override fun invokeAsync(event: String, params: String, callback: ICallback) {
        invokeAsync(event, parseParams(params), callback)
    }

    abstract fun parseParams(params: String): T
}
