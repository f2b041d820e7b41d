/*
 * Both methods return RetrofitManager's shared service, building it on first use.
 */
package com.syvonix.lib.applet.network.request

import com.syvonix.lib.applet.network.RetrofitManager

/**
 * Hands out the store's [ApiService].
 */
object PrivacyRequestFactory {

    @JvmStatic
    fun create(): ApiService = RetrofitManager.apiService

    @JvmStatic
    fun getApiService(): ApiService = create()
}
