/*
 * Persists one debug flag per applet id in a private preferences file, defaulting to false.
 */
package com.syvonix.lib.applet.storage.debug

import android.content.Context

/**
 * Whether an applet runs in debug mode, kept per applet id.
 */
class DebugModeStore(context: Context, private val appId: String) {

    private val prefs = context.getSharedPreferences("fin_applet_debug_mode", Context.MODE_PRIVATE)

    var isEnabled: Boolean
        get() = prefs.getBoolean(appId, false)
        set(value) {
            // apply saves in the background, and later reads already see the new value.
            prefs.edit().putBoolean(appId, value).apply()
        }
}
