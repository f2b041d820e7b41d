/*
 * Each method sends the store config, serialised as JSON, together with its own parameters through
 * the factory's API and queues the call. reply then turns the Retrofit outcome into exactly one
 * FinCallback call, so callers see only the store's data or an error code with a localised
 * message.
 */
package com.syvonix.lib.applet.net

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.network.request.PrivacyRequestFactory
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.sdk.model.FavoriteAppletListRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One store's REST calls, answered through a [FinCallback]: 12000 when the store can't be
 * reached, the store's error (see [ApiError]) when it refuses, 12002 when it answers no data.
 */
class RestClient(private val context: Context, private val storeConfig: FinStoreConfig) {

    /**
     * A getter rather than a stored value, so each request asks the factory again.
     */
    private val api get() = PrivacyRequestFactory.create()
    /**
     * Re-serialised on every call, so any later change to the config object shows up in the next
     * request.
     */
    private val json get() = gSon.toJson(storeConfig)

    fun getAppletInfo(appId: String, callback: FinCallback<FinStoreApp>) =
        api.getAppletInfo(json, appId).enqueue(reply(callback))

    fun getFrameworkInfo(versionCode: String, internalVersion: String, callback: FinCallback<FrameworkInfo>) =
        api.getFrameworkInfo(json, versionCode, internalVersion).enqueue(reply(callback))

    fun searchApplets(request: SearchAppletRequest, callback: FinCallback<SearchAppletResponse>) =
        api.searchApplets(json, request.text).enqueue(reply(callback))

    fun getBindApplets(request: FetchBindAppletRequest, callback: FinCallback<FetchBindAppletResponse>) =
        api.getBindApplets(json, request.pageNo, request.pageSize).enqueue(reply(callback))

    fun getFavoriteApplets(request: FavoriteAppletListRequest, callback: FinCallback<FavoriteAppletListResp>) =
        api.getFavoriteApplets(json, request.pageNo, request.pageSize).enqueue(reply(callback))

    fun parseAppletInfoFromWXQrCode(qrCode: String, callback: FinCallback<ParsedAppletInfo>) =
        api.parseAppletInfoFromWXQrCode(json, qrCode).enqueue(reply(callback))

    /**
     * Builds a fresh Retrofit callback for each request, bound to its FinCallback and using the
     * context for localised messages.
     */
    private fun <T> reply(callback: FinCallback<T>) = object : Callback<ApiResponse<T>> {
        override fun onResponse(call: Call<ApiResponse<T>>, response: Response<ApiResponse<T>>) {
            val body = response.body()
            when {
                // Checked first: ApiError turns any non-2xx answer into the store's error code and
                // message, whatever its body holds.
                !response.isSuccessful -> ApiError.convert(response).let {
                    callback.onError(it.getErrorLocalCode(context), it.getErrorMsg(context))
                }
                // A 2xx answer with no parsable body, or with its ok flag false, gives 12002.
                body == null || !body.isOk -> callback.onError(
                    12002, context.getLocalResString(R.string.fin_applet_error_code_response_data_invalid)
                )
                else -> callback.onSuccess(body.data)
            }
        }

        // Called when no usable answer arrived, for example when the connection failed, timed out
        // or could not be processed; all of these give 12000.
        override fun onFailure(call: Call<ApiResponse<T>>, t: Throwable) {
            callback.onError(12000, context.getLocalResString(R.string.fin_applet_error_code_net_work_error))
        }
    }
}
