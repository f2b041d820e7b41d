/*
 * The time is wall-clock milliseconds around chain.proceed, so it covers the rest of the chain up
 * to the response headers, not the reading of the body.
 */
package com.syvonix.lib.applet.interceptor

import com.syvonix.lib.applet.modules.log.FLog
import okhttp3.Interceptor
import okhttp3.Response

/** Logs each request of an applet with its answer's code and time. */
class DebugInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.currentTimeMillis()
        // A request that fails throws here and is not logged.
        val response = chain.proceed(request)
        FLog.d("DebugInterceptor", "${request.method()} ${request.url()} -> ${response.code()} (${System.currentTimeMillis() - start} ms)")
        return response
    }
}
