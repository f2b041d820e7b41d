package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.f.c.a0
import com.syvonix.lib.applet.f.c.e
import com.syvonix.lib.applet.f.c.f
import com.syvonix.lib.applet.f.c.x
import com.syvonix.lib.applet.interceptor.DebugInterceptor
import com.syvonix.lib.applet.interceptor.HostInterceptor
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.applyDebugConfig
import com.syvonix.lib.applet.modules.ext.applyHostConfig
import com.syvonix.lib.applet.modules.ext.applyNetworkConfig
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Keeps two clients per host, each built once on first use; they share timeouts and interceptors
 * and differ only in the extra argument given to applyDebugConfig.
 */
class OkHttpUtil(private val host: Host) {

    private var client: x? = null

    /**
     * Synchronized so concurrent first calls build a single client; later calls reuse it.
     */
    @Synchronized
    fun getClient(): x {
        if(client == null){
            FLog.d("OkHttpUtil","build client")
            // All three settings use 100 seconds.
            val clientBuilder = x.b()
                .a(100, TimeUnit.SECONDS) // 设置超时时间
                .c(100, TimeUnit.SECONDS)
                .d(100, TimeUnit.SECONDS)
            clientBuilder.a(false)
            clientBuilder.a(DebugInterceptor())
            clientBuilder.applyDebugConfig(FinAppEnv.finAppConfig.isDebugMode)
            clientBuilder.applyNetworkConfig()
            clientBuilder.applyHostConfig(host.activity, host.appId)
            clientBuilder.a(HostInterceptor(host))


            client = clientBuilder.a()
        }

        return client!!
    }

    @Volatile
    private var clientWithHeaders: x? = null

    @Synchronized
    fun getClientWithHeaders(): x {
        // Same build steps as getClient, so a change to one client usually belongs in both.
        if (clientWithHeaders == null) {
            val clientBuilder = x.b()
                    .a(100, TimeUnit.SECONDS) // 设置超时时间
                    .c(100, TimeUnit.SECONDS)
                    .d(100, TimeUnit.SECONDS)
            clientBuilder.a(false)
            clientBuilder.a(DebugInterceptor())
            clientBuilder.applyDebugConfig(
                FinAppEnv.finAppConfig.isDebugMode,
                com.syvonix.lib.applet.f.c.j0.a.a_2.HEADERS
            )
            clientBuilder.applyNetworkConfig()
            clientBuilder.applyHostConfig(host.activity, host.appId)
            clientBuilder.a(HostInterceptor(host))


            clientWithHeaders = clientBuilder.a()
        }

        return clientWithHeaders!!
    }

    /**
     * Both helpers go through the shared client, building it on first use.
     */
    fun newCall2(request: a0): e {
        return getClient().a(request)
    }


    fun enqueue(request: a0, callback: f) {
        getClient().a(request).a(callback)
    }

    companion object {

        /**
         * Every value is read with optString, so {"a":1} gives "a" -> "1"; a null object yields an
         * empty map.
         */
        fun toStringMap(json: JSONObject?): Map<String, String> {
            val map = HashMap<String, String>()
            if (json == null) {
                return map
            }
            val keysItr = json.keys()
            while (keysItr.hasNext()) {
                val key = keysItr.next()
                val value = json.optString(key)
                map[key] = value
            }
            return map
        }
    }

}
