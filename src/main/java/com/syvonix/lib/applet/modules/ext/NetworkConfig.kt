/*
 * Builder helpers for the HTTP clients of a running applet. One passes the builder to
 * addNewWorkConfig with the config held in FinAppEnv. The other adds an interceptor that fills in
 * the web view user agent.
 */
package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import com.syvonix.lib.applet.utils.addNewWorkConfig
import okhttp3.OkHttpClient

/* Builder helpers for the clients of a running applet, which read the applet process's config. */

/** Hands the applet's requests to the host's network config handler, when it delegates them. */
fun OkHttpClient.Builder.applyNetworkConfig(): OkHttpClient.Builder =
    addNewWorkConfig(FinAppEnv.finAppConfig, NetWorkAPI.Request)

/**
 * Requests of the applet [appId] hosted by [activity] carry the user agent of its web views
 * (once a web view has set it), unless the request sets its own.
 */
@Suppress("UNUSED_PARAMETER")
fun OkHttpClient.Builder.applyHostConfig(activity: Activity, appId: String): OkHttpClient.Builder =
    addInterceptor { chain ->
        val request = chain.request()
        // Read on each request rather than once when the client is built, so a user agent set
        // later still reaches later requests.
        val userAgent = FinAppEnv.userAgent
        chain.proceed(
            if (userAgent.isEmpty() || request.header("User-Agent") != null) request
            else request.newBuilder().header("User-Agent", userAgent).build()
        )
    }
