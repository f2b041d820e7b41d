/*
 * Asks for a mini program to open, given an API server, app id and source app id, and reports the
 * result map through a FinCallback. Here startParams may be null.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

interface NavigateDelegate {
    fun navigateToMiniProgram(
        context: Context,
        apiServer: String,
        appId: String,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String,
        navigator: Navigator,
        callback: FinCallback<Map<String, Any>>
    )
}
