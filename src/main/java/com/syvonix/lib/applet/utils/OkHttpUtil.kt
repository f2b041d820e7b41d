/*
 * Lazily builds and caches two OkHttp clients per Host. They share timeouts, interceptors and
 * network and host settings, and differ only in debug logging, which is the default level for one
 * and HEADERS for the other. newCall and enqueue always use the default client. A companion helper
 * flattens a JSONObject into a string map.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.interceptor.DebugInterceptor
import com.syvonix.lib.applet.interceptor.HostInterceptor
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.applyDebugConfig
import com.syvonix.lib.applet.modules.ext.applyHostConfig
import com.syvonix.lib.applet.modules.ext.applyNetworkConfig
import com.syvonix.lib.applet.modules.log.FLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import java.util.HashMap
import java.util.concurrent.TimeUnit

class OkHttpUtil(private val host: Host) {

    /**
     * Created on the first getClient call and reused afterward. Synchronized access ensures only
     * one instance is built.
     */
    private var client: OkHttpClient? = null

    @Synchronized
    fun getClient(): OkHttpClient {
        if(client == null){
            FLog.d("OkHttpUtil","build client")
            val clientBuilder = OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS) // 设置超时时间
                .readTimeout(100, TimeUnit.SECONDS)
                .writeTimeout(100, TimeUnit.SECONDS)
            // Connection failures are reported to callers instead of being retried by OkHttp.
            clientBuilder.retryOnConnectionFailure(false)
            clientBuilder.addInterceptor(DebugInterceptor())
            clientBuilder.applyDebugConfig(FinAppEnv.finAppConfig.isDebugMode)
            clientBuilder.applyNetworkConfig()
            clientBuilder.applyHostConfig(host.activity, host.appId)
            // Added after DebugInterceptor, so it runs later among these application interceptors.
            clientBuilder.addInterceptor(HostInterceptor(host))


            client = clientBuilder.build()
        }

        return client!!
    }

    @Volatile
    private var clientWithHeaders: OkHttpClient? = null

    @Synchronized
    fun getClientWithHeaders(): OkHttpClient {
        if (clientWithHeaders == null) {
            val clientBuilder = OkHttpClient.Builder()
                    .connectTimeout(100, TimeUnit.SECONDS) // 设置超时时间
                    .readTimeout(100, TimeUnit.SECONDS)
                    .writeTimeout(100, TimeUnit.SECONDS)
            clientBuilder.retryOnConnectionFailure(false)
            clientBuilder.addInterceptor(DebugInterceptor())
            // Same setup as getClient, except that debug logging records request and response
            // headers.
            clientBuilder.applyDebugConfig(
                FinAppEnv.finAppConfig.isDebugMode,
                HttpLoggingInterceptor.Level.HEADERS
            )
            clientBuilder.applyNetworkConfig()
            clientBuilder.applyHostConfig(host.activity, host.appId)
            clientBuilder.addInterceptor(HostInterceptor(host))


            clientWithHeaders = clientBuilder.build()
        }

        return clientWithHeaders!!
    }

    fun newCall(request: Request): Call {
        return getClient().newCall(request)
    }


    fun enqueue(request: Request, callback: Callback) {
        getClient().newCall(request).enqueue(callback)
    }

    companion object {

        fun toStringMap(json: JSONObject?): Map<String, String> {
            val map = HashMap<String, String>()
            // A null input yields an empty mutable map rather than null.
            if (json == null) {
                return map
            }
            val keysItr = json.keys()
            while (keysItr.hasNext()) {
                val key = keysItr.next()
                // optString turns non-string values into text. For example, the number 5 becomes
                // "5".
                val value = json.optString(key)
                map[key] = value
            }
            return map
        }
    }

}
