/*
 * A request that already carries a Referer passes through untouched. Otherwise a copy of it gets a
 * Referer that RefererUtil builds from the host's finAppInfo, read again for each request.
 */
package com.syvonix.lib.applet.interceptor

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.RefererUtil
import okhttp3.Interceptor
import okhttp3.Response

/** Gives each request of the applet that [host] runs the applet's Referer, unless it has one. */
class HostInterceptor(private val host: Host) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header("Referer") != null) return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("Referer", RefererUtil.buildReferer(host.finAppInfo)).build())
    }
}
