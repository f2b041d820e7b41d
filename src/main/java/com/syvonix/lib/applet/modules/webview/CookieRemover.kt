package com.syvonix.lib.applet.modules.webview

import android.webkit.CookieManager

/** Sets and removes the cookies of the applets' WebViews (the system cookie store). */
class CookieRemover {

    private val cookieManager get() = CookieManager.getInstance()

    fun setCookie(url: String, cookie: String) {
        cookieManager.setCookie(url, cookie)
        cookieManager.flush()
    }

    /** Expires every cookie that [url] sends. */
    fun removeCookie(url: String) {
        cookieManager.getCookie(url)?.split(";")?.forEach {
            val name = it.substringBefore("=").trim()
            if (name.isNotEmpty()) cookieManager.setCookie(url, "$name=; Max-Age=0")
        }
        cookieManager.flush()
    }

    fun removeCookies(domains: List<String>) {
        domains.forEach { removeCookie(it) }
    }

    fun removeAllCookies(callback: (Boolean) -> Unit) {
        cookieManager.removeAllCookies { callback(it) }
    }
}
