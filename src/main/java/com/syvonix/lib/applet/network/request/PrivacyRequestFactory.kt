package com.syvonix.lib.applet.network.request

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.ext.configure
import com.syvonix.lib.applet.modules.ext.configureRequest
import com.syvonix.lib.applet.modules.ext.wrap
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.LicenseConfigCipherText
import com.google.gson.Gson
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Tag

/**
 * The licence config requests of the stores. Each call carries its store's config (as JSON, the
 * call's tag): the request goes to that store's `apiServer` + `apiPrefix`, with its SDK headers.
 */
object PrivacyRequestFactory {

    interface ApiService {
        @GET("runtime/license/config")
        fun getLicenseConfig(@Tag finStoreConfig: String): Call<ApiResponse<LicenseConfigCipherText>>

        @GET("runtime/license/config/encrypted")
        fun getEncryptedLicenseConfig(
            @Tag finStoreConfig: String,
            @Query("deviceId") deviceId: String
        ): Call<ApiResponse<LicenseConfigCipherText>>
    }

    private val service: ApiService by lazy {
        val client = OkHttpClient.Builder().wrap().configure().addInterceptor { chain ->
            val request = chain.request()
            val json = request.tag(String::class.java) ?: return@addInterceptor chain.proceed(request)
            val store = Gson().fromJson(json, FinStoreConfig::class.java)
            val base = HttpUrl.get("${store.apiServer}${store.apiPrefix}")
            val path = request.url().encodedPath().removePrefix("/")
            val url = base.newBuilder().addEncodedPathSegments(path).encodedQuery(request.url().encodedQuery()).build()
            chain.proceed(request.newBuilder().url(url)
                .configureRequest(store.sdkKey, store.fingerprint, store.cryptType).build())
        }.build()
        Retrofit.Builder()
            .baseUrl("http://localhost/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    @JvmStatic
    fun getApiService(): ApiService = service
}
