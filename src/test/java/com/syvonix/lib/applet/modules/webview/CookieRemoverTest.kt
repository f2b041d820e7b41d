package com.syvonix.lib.applet.modules.webview

import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CookieRemoverTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val cookies = CookieManager.getInstance()

    /** The cookies of [url] that still hold a value (an expired one may linger empty). */
    private fun values(url: String) = cookies.getCookie(url)?.split("; ")?.filterNot { it.endsWith("=") }.orEmpty().toSet()

    @Test
    fun setsAndRemovesCookiesOfOneUrlAndOfDomains() {
        val remover = CookieRemover()
        remover.setCookie("https://a.example/", "sid=1")
        remover.setCookie("https://a.example/", "lang=en")
        remover.setCookie("http://b.example/", "k=v")
        assertEquals(setOf("sid=1", "lang=en"), values("https://a.example/"))

        remover.removeCookie("https://a.example/")
        assertEquals(emptySet<String>(), values("https://a.example/"))
        assertEquals(setOf("k=v"), values("http://b.example/"))

        remover.removeCookies(listOf("b.example"))
        assertEquals(emptySet<String>(), values("http://b.example/"))
    }

    @Test
    fun removeAllCookiesClearsTheStoreAndReports() {
        val remover = CookieRemover()
        remover.setCookie("https://a.example/", "sid=1")
        var reported: Boolean? = null
        remover.removeAllCookies { reported = it }
        ShadowLooper.idleMainLooper()
        assertTrue(reported == true)
        assertEquals(emptySet<String>(), values("https://a.example/"))
    }

    @Test
    fun appliesTheHostsBroadcastsForItsAppletOnly() {
        CookieRemover.register(context, "app1")
        context.sendBroadcast(Intent("ACTION_WEB_VIEW_SET_COOKIE.app2").putExtra("url", "https://a.example/").putExtra("cookie", "x=2"))
        context.sendBroadcast(Intent("ACTION_WEB_VIEW_SET_COOKIE.app1").putExtra("url", "https://a.example/").putExtra("cookie", "x=1"))
        ShadowLooper.idleMainLooper()
        assertEquals(setOf("x=1"), values("https://a.example/"))

        context.sendBroadcast(Intent("ACTION_WEB_VIEW_REMOVE_COOKIE.app1").putExtra("url", "https://a.example/"))
        ShadowLooper.idleMainLooper()
        assertEquals(emptySet<String>(), values("https://a.example/"))
    }
}
