/*
 * Changes WebView cookies through the process-wide CookieManager: setting a cookie writes and
 * flushes it, and removing one expires each cookie sent to a URL. The receiver returned by
 * register lets a process apply the changes the host broadcasts for one appId.
 */
package com.syvonix.lib.applet.modules.webview

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.webkit.CookieManager
import com.syvonix.lib.applet.modules.common.broadcastPermission

/**
 * Sets and removes the WebView cookies of this process. An applet that runs in its own process
 * gets the host's changes as the broadcasts "ACTION_WEB_VIEW_SET_COOKIE.<appId>" and
 * "ACTION_WEB_VIEW_REMOVE_COOKIE.<appId>", which [register] applies there.
 */
class CookieRemover {

    private val cookieManager: CookieManager get() = CookieManager.getInstance()

    fun setCookie(url: String, cookie: String) {
        cookieManager.setCookie(url, cookie)
        // flush writes the change to persistent storage at once, instead of waiting for the
        // manager's next sync.
        cookieManager.flush()
    }

    /** Expires every cookie that the url is sent. */
    fun removeCookie(url: String) {
        // getCookie returns a header such as a=1; b=2, so the names a and b are each set to an
        // empty value that expires at once; a null result means there are no cookies to remove.
        cookieManager.getCookie(url)?.split(';')?.forEach {
            val name = it.substringBefore('=').trim()
            if (name.isNotEmpty()) cookieManager.setCookie(url, "$name=; Max-Age=0")
        }
        cookieManager.flush()
    }

    /** A domain without a scheme is cleared for both http and https. */
    fun removeCookies(domains: List<String>) {
        domains.filter { it.isNotBlank() }.forEach { domain ->
            if (domain.contains("://")) removeCookie(domain)
            else listOf("http://", "https://").forEach { removeCookie(it + domain) }
        }
    }

    fun removeAllCookies(callback: (Boolean) -> Unit) {
        // The callback receives the manager's result, which is true when any cookie was removed.
        cookieManager.removeAllCookies { callback(it) }
        cookieManager.flush()
    }

    companion object {

        /** Applies the host's cookie broadcasts for [appId] in this process until unregistered. */
        @JvmStatic
        fun register(context: Context, appId: String): BroadcastReceiver {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // A broadcast without a url is ignored for both actions; a set broadcast
                    // without a cookie writes an empty one.
                    val url = intent.getStringExtra("url") ?: return
                    when (intent.action) {
                        "ACTION_WEB_VIEW_SET_COOKIE.$appId" ->
                            CookieRemover().setCookie(url, intent.getStringExtra("cookie").orEmpty())
                        "ACTION_WEB_VIEW_REMOVE_COOKIE.$appId" -> CookieRemover().removeCookie(url)
                    }
                }
            }
            val filter = IntentFilter("ACTION_WEB_VIEW_SET_COOKIE.$appId")
            filter.addAction("ACTION_WEB_VIEW_REMOVE_COOKIE.$appId")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13, the receiver is registered as not exported, and the permission
                // limits which senders can deliver to it.
                context.registerReceiver(receiver, filter, context.broadcastPermission(), null, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter, context.broadcastPermission(), null)
            }
            // The caller keeps the receiver so it can unregister it later; until then, it keeps
            // applying the broadcasts.
            return receiver
        }
    }
}
