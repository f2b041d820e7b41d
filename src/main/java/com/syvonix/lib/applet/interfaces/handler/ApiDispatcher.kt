/*
 * Routes API events to the ApiHandler found by event name in getApis() and supplies no-op defaults
 * for the IApi lifecycle hooks.
 */
package com.syvonix.lib.applet.interfaces.handler

import android.content.Intent
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

interface ApiDispatcher : IApi {

    class ApiNotSupportedException(apiName: String) : RuntimeException("The api($apiName) not supported")

    fun getApis(): Map<String, ApiHandler>

    /**
     * The advertised API names are exactly the map keys.
     */
    override fun apis(): Array<String> = getApis().keys.toTypedArray()

    fun invokeSync(event: String, params: String): String? {
        /**
         * Returns null both when no handler matches and when the handler returns null, and callers
         * cannot tell these two cases apart.
         */
        return getApis()[event]?.invokeSync(event, params)
    }

    fun invokeAsync(event: String, params: String, callback: ICallback) {
        // Unlike the sync path, a missing handler throws ApiNotSupportedException here.
        val handler = getApis()[event] ?: throw ApiNotSupportedException(event)
        handler.invokeAsync(event, params, callback)
    }

    /**
     * The JSONObject is turned back into a string, so the handler gets text that it must parse
     * itself.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) = invokeAsync(event, param.toString(), callback)

    @Deprecated("Do not use this, use IApiInner.invokeAsync(String, String, ICallback)", ReplaceWith("com.syvonix.lib.applet.interfaces.inner.IApiInner.invokeAsync"))
    override fun invokeAsyncJson(event: String?, params: JSONObject?, callback: ICallback?) {
        // Always throws, so callers must use invoke or invokeAsync instead.
        throw UnsupportedOperationException("Do not use this, use IApiInner.invokeAsync(String, String, ICallback)")
    }

    override fun onNewIntent(intent: Intent?) {}

    override fun onStart() {}

    override fun onResume() {}

    override fun onPause() {}

    override fun onDestroy() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {}
}
