package com.syvonix.lib.applet.network

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinStoreConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/** One Retrofit for each store server of the current config, remade on every init. */
object RetrofitManager {

    private val retrofits = HashMap<String, Retrofit>()

    @JvmStatic
    @Synchronized
    fun init() {
        retrofits.clear()
        FinAppClient.finAppConfig?.finStoreConfigs?.forEach { retrofits[it.apiServer] = create(it.apiServer) }
    }

    @JvmStatic
    @Synchronized
    fun get(finStoreConfig: FinStoreConfig): Retrofit =
        retrofits.getOrPut(finStoreConfig.apiServer) { create(finStoreConfig.apiServer) }

    private fun create(apiServer: String): Retrofit = Retrofit.Builder()
        .baseUrl("$apiServer/")
        .client(OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}
