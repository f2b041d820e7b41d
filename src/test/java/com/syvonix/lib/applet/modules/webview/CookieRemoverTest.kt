/*
 * Checks how the cookie calls of appletApiManager reach the shared WebView CookieManager. While
 * the applet has no running process, changes are made directly in this process. While its home
 * screen is alive and registered in ProcessRegistry, only that applet's changes land, and once the
 * screen is destroyed none do. The registry is cleared after each test.
 */
package com.syvonix.lib.applet.modules.webview

import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.ipc.ProcessRegistry
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.gSon
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CookieRemoverTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val cookies = CookieManager.getInstance()
    private val api = FinAppClient.appletApiManager

    @After
    fun clear() = ProcessRegistry.clear()

    /** The cookies of [url] that still hold a value (an expired one may linger empty). */
    private fun values(url: String) = cookies.getCookie(url)?.split("; ")?.filterNot { it.endsWith("=") }.orEmpty().toSet()

    @Test
    fun setsAndRemovesCookiesInThisProcessWhileTheAppletIsNotRunning() {
        // Two cookies for one URL add up, while the third belongs to another host.
        api.setCookie(context, "app1", "https://a.example/", "sid=1")
        api.setCookie(context, "app1", "https://a.example/", "lang=en")
        api.setCookie(context, "app1", "http://b.example/", "k=v")
        assertEquals(setOf("sid=1", "lang=en"), values("https://a.example/"))

        // removeCookie empties only the given URL and leaves b.example's cookie.
        api.removeCookie(context, "app1", "https://a.example/")
        assertEquals(emptySet<String>(), values("https://a.example/"))
        assertEquals(setOf("k=v"), values("http://b.example/"))

        // The main looper is idled before the check, because the removal of all cookies completes
        // there.
        api.removeAllCookies(context, "app1")
        ShadowLooper.idleMainLooper()
        assertEquals(emptySet<String>(), values("http://b.example/"))
    }

    @Test
    fun aDomainWithoutSchemeIsClearedForHttpAndHttps() {
        CookieRemover().setCookie("https://b.example/", "k=1")
        CookieRemover().setCookie("http://b.example/", "j=2")
        // A bare domain is cleared under both http and https, and the blank entry passes without
        // failing.
        CookieRemover().removeCookies(listOf("b.example", " "))
        assertEquals(emptySet<String>(), values("https://b.example/"))
        assertEquals(emptySet<String>(), values("http://b.example/"))
    }

    @Test
    fun aRunningAppletsScreenAppliesTheHostsChangesForItsAppletOnly() {
        val info = FinAppInfo().apply {
            appId = "app1"
            finStoreConfig = FinStoreConfig("key", "secret", "https://store.example", "", "/api/v1/mop/", "", "MD5")
        }
        // The error extra makes the screen stop before launching an applet. The activity still
        // gets created and stays alive for the host's changes.
        val open = Intent(context, FinAppHomeActivity.AppHome0::class.java).putExtra("finAppInfo", gSon.toJson(info))
            .putExtra("finAppConfig", gSon.toJson(FinAppConfig.Builder().build()))
            .putExtra("error", Error(13000, "t", "stop before the launch"))
        val screen = Robolectric.buildActivity(FinAppHomeActivity.AppHome0::class.java, open).create()
        // Both applets are registered as running: app1 in slot 0, matching the AppHome0 screen,
        // and app2 in slot 1, which has no screen.
        listOf("app1", "app2").forEachIndexed { slot, appId ->
            ProcessRegistry.register(FinAppProcess(100 + slot, slot, "home$slot", null, appId, "release", "1", "md5", "store", "1",
                false, false, null, false, 0L))
        }
        // app2's x=2 never lands because no screen of it exists, while app1's x=1 lands once the
        // looper runs.
        api.setCookie(context, "app2", "https://a.example/", "x=2")
        api.setCookie(context, "app1", "https://a.example/", "x=1")
        ShadowLooper.idleMainLooper()
        assertEquals(setOf("x=1"), values("https://a.example/"))

        api.removeCookie(context, "app1", "https://a.example/")
        ShadowLooper.idleMainLooper()
        assertEquals(emptySet<String>(), values("https://a.example/"))

        // app1 is still registered after its screen is destroyed, yet x=3 is not set.
        screen.destroy()
        api.setCookie(context, "app1", "https://a.example/", "x=3")
        ShadowLooper.idleMainLooper()
        assertEquals(emptySet<String>(), values("https://a.example/"))
    }
}
