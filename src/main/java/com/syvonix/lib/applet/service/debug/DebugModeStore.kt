package com.syvonix.lib.applet.service.debug

import android.content.Context

/**
 * Whether an applet runs in debug mode, kept per applet id.
 */
class DebugModeStore(context: Context, private val appId: String) {

    private val preferences = context.getSharedPreferences("fin_applet_debug_mode", Context.MODE_PRIVATE)

    var isEnabled: Boolean
        get() = preferences.getBoolean(appId, false)
        set(value) {
            preferences.edit().putBoolean(appId, value).apply()
        }
}
