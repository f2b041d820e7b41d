/*
 * Decides whether an API call may go ahead and returns an allow flag plus a refusal reason. A null
 * API list, or a matching API with a blank URL, allows the call. Otherwise the request's url
 * parameter must start with the registered URL and have the same host.
 */
package com.syvonix.lib.applet.api

import android.content.Context
import android.net.Uri
import com.syvonix.lib.applet.rest.model.Api
import org.json.JSONObject

class ApiUrlValidator(
    private val apis: List<Api>?
) {

    fun checkUrl(context: Context, apiName: String?, param: JSONObject?): Pair<Boolean, String?> {
        if (apis == null) {
            return true to null
        } else {
            val api = apis.firstOrNull { it.apiName == apiName }
            if (api != null) {
                val url = api.url
                if (url.isNullOrBlank()) {
                    return true to null
                }

                val paramUrl = param?.optString("url")
                return if (paramUrl != null && paramUrl.isNotEmpty() && matchesRegisteredUrl(paramUrl, url)) {
                    true to null
                } else {
                    false to "url checked fail, not match the registered domain name"
                }
            }
        }

        // Reached when no registered API has this name.
        return false to "api not registered on the platform"
    }

    private fun matchesRegisteredUrl(paramUrl: String, url: String): Boolean {
        // The prefix alone would accept host a.com.b.org for a registered a.com, so the hosts are
        // also compared, ignoring case.
        if (!paramUrl.startsWith(url)) {
            return false
        }
        val registeredHost = Uri.parse(url).host
        val requestedHost = Uri.parse(paramUrl).host
        return registeredHost.equals(requestedHost, ignoreCase = true)
    }
}
