/*
 * Turns a deep-link URL into an applet launch. handleUrl first checks the configured scheme, then
 * reads the applet ID from an "applet/appid/<id>" path, copies every query parameter into start
 * parameters and passes the built request to the applet API manager. A URL that fails any of these
 * checks is ignored without notice.
 */
package com.syvonix.lib.applet.modules.urlrouter

import android.content.Context
import android.net.Uri
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest

/**
 * 负责解析处理 DeepLink Url
 */
class UrlRouter(
    private val context: Context,
    private val scheme: String = context.getString(R.string.fin_applet_router_url_scheme)
) {

    /**
     * The greedy group captures everything after "appid/", including the query string, so
     * handleUrl has to trim the result.
     */
    private val appIdRegex = Regex("applet/appid/(.*)")

    private fun matchesScheme(url: String): Boolean {
        return url.startsWith(scheme)
    }

    fun handleUrl(url: String) {
        if (!matchesScheme(url)) {
            return
        }
        val path = url.substringAfter("://")
        if (path.matches(appIdRegex)) {
            val appId = appIdRegex.matchEntire(path)?.let {
                val result = it.groupValues[1]
                result.substringBefore("?")
            }
            if (appId.isNullOrBlank()) {
                return
            }
            val startParams = mutableMapOf<String, String>()
            val uri = Uri.parse(url)
            uri.queryParameterNames?.takeIf { it.isNotEmpty() }
                ?.forEach {
                    startParams[it] = uri.getQueryParameter(it).orEmpty()
                }
            // A non-empty apiServer parameter selects the server-specific request, and it also
            // stays in the start parameters.
            val apiServer = startParams["apiServer"]
            val request = if (apiServer.isNullOrEmpty()) {
                IFinAppletRequest.fromAppId(appId)
            } else {
                IFinAppletRequest.fromAppId(apiServer, appId)
            }.setStartParams(startParams)
            FinAppClient.appletApiManager.startApplet(context, request)
        }
    }
}
