/*
 * Helpers that finish the SDK's OkHttp builders: optional logging of traffic, a connection pool
 * and dispatcher shared by every client built through wrap, and the headers that identify the SDK
 * key on a request. Each builder helper returns the same builder, so the calls chain.
 */
package com.syvonix.lib.applet.modules.ext

import android.util.Log
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

/* Builder helpers shared by the SDK's HTTP clients. */

/**
 * Logs requests and responses at [level] (to logcat, tag "FinHttp") when [debug] is on; does
 * nothing otherwise.
 */
@JvmOverloads
fun OkHttpClient.Builder.applyDebugConfig(
    debug: Boolean, level: HttpLoggingInterceptor.Level = HttpLoggingInterceptor.Level.BODY
): OkHttpClient.Builder {
    // With debug off, the builder is left untouched.
    if (debug) addInterceptor(HttpLoggingInterceptor { Log.d("FinHttp", it) }.setLevel(level))
    return this
}

fun OkHttpClient.Builder.applyDebugMode(debug: Boolean): OkHttpClient.Builder = applyDebugConfig(debug)

fun setDebugMode(builder: OkHttpClient.Builder, debug: Boolean): OkHttpClient.Builder = builder.applyDebugConfig(debug)

fun OkHttpClient.Builder.configure(debug: Boolean = false): OkHttpClient.Builder = applyDebugConfig(debug)

fun OkHttpClient.Builder.wrap(): OkHttpClient.Builder = OkHttpClientDelegate.okHttpClientBuild(this)

fun OkHttpClient.Builder.configureBuilder(): OkHttpClient.Builder = wrap()

/** Lets the SDK's clients share one connection pool and one dispatcher. */
object OkHttpClientDelegate {
    // lazy creates each object on first use, once for all threads. Every client built through
    // okHttpClientBuild therefore shares connections and the dispatcher's limits on concurrent
    // calls.
    private val connectionPool by lazy { ConnectionPool() }
    private val dispatcher by lazy { Dispatcher() }

    @JvmStatic
    fun okHttpClientBuild(builder: OkHttpClient.Builder): OkHttpClient.Builder =
        builder.connectionPool(connectionPool).dispatcher(dispatcher)
}

/** Adds the header only when it has a value. */
fun Request.Builder.addHeader(name: String, value: String?): Request.Builder =
    if (value == null) this else addHeader(name, value)

/**
 * The headers that identify the SDK to a store, named like the parameters: its key, the
 * fingerprint when set, and the crypt type of the signature ("MD5" when none is set).
 */
fun Request.Builder.configureRequest(sdkKey: String, fingerprint: String?, cryptType: String?): Request.Builder {
    // header replaces any earlier value under the name, so calling this twice leaves one set. An
    // empty fingerprint is skipped like a null one, and a blank cryptType such as " " becomes
    // "MD5".
    header("sdkKey", sdkKey)
    if (!fingerprint.isNullOrEmpty()) header("fingerprint", fingerprint)
    return header("cryptType", cryptType.blankToDefault("MD5"))
}
