package com.syvonix.lib.applet.sdk.api

import android.content.Context

import com.syvonix.lib.applet.j.b
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.j.a

open class CapsuleHandler {
    /**
     * Both click hooks do nothing by default.
     */
    open fun onCloseButtonClick(context: Context, appId: String, handler: CloseButtonClickHandler) {

    }
    open fun onMoreButtonClick(context: Context, appId: String, handler: MoreButtonClickHandler) {

    }

    class CloseButtonClickHandler(private val appHost: AppHost) {
        fun closeApplet() {
            appHost.Q()
        }
    }

    class MoreButtonClickHandler (private val host: Host) {
        fun changeDefaultMoreMenuVisibility() {
            // Offline-web applets use the AppHost branch. All other applets use host.o() when it
            // is a b. If the cast does not match, nothing happens.
            if (host.finAppInfo.isOfflineWeb()) {
                (host as? AppHost)?.T()?.a()
            } else {
                (host.o() as? b)?.p()
            }
        }
    }
}
