package com.syvonix.lib.applet.sdk.api

import android.content.Context

import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.offline.OfflineWebMoreMenuPage
import com.syvonix.lib.applet.page.MoreMenuPage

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
            appHost.closeApplet()
        }
    }

    class MoreButtonClickHandler (private val host: Host) {
        fun changeDefaultMoreMenuVisibility() {
            // Offline-web applets use the AppHost branch. All other applets use the host's more-menu
            // page when it is a MoreMenuPage. If the cast does not match, nothing happens.
            if (host.finAppInfo.isOfflineWeb()) {
                (host as? AppHost)?.getOfflineWebMoreMenuPage()?.toggleMoreMenu()
            } else {
                (host.getMoreMenuPage() as? MoreMenuPage)?.toggleMoreMenu()
            }
        }
    }
}
