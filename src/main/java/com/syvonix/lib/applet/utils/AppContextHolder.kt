/*
 * A process-wide slot for one Context: setContext fills it, and the three getters return the same
 * value, which is null until then.
 */
package com.syvonix.lib.applet.utils

import android.content.Context

/**
 * Holds the application context that FinAppClient.init hands in, under the names callers use.
 */
object AppContextHolder {
    private var appContext: Context? = null

    @get:JvmName("context")
    val context: Context?
        get() = appContext

    @JvmStatic
    fun getContext(): Context? = appContext

    @JvmStatic
    fun getAppContext(): Context? = appContext

    @JvmStatic
    fun setContext(context: Context) {
        // Stores the application context rather than the one given, and falls back to the given
        // one only when that is null.
        appContext = context.applicationContext ?: context
    }

    @JvmStatic
    fun getAppName(context: Context): String =
        context.applicationInfo.loadLabel(context.packageManager).toString()
}
