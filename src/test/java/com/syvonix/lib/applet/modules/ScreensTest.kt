package com.syvonix.lib.applet.modules

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.documentviewer.DocumentViewerActivity
import com.syvonix.lib.applet.modules.shortcut.dialog.ShortcutHintDialog
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.modules.urlrouter.UrlRouterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Jobs 25, 26, 28, 29: type info, the document viewer's hand-off, the web page, the deep-link router. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun typeInfoShowsTheApplet() {
        val info = FinAppInfo().apply { appId = "t1"; appTitle = "Demo"; appType = "trial"; appVersion = "1.2.0"; appAvatar = "" }
        val opener = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        FinAppletTypeInfoActivity.startWithAppInfo(opener, info, false, false)
        val intent = shadowOf(opener).nextStartedActivity
        val activity = Robolectric.buildActivity(FinAppletTypeInfoActivity::class.java, intent).setup().get()
        assertEquals("Demo", activity.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals(app.getString(R.string.fin_applet_type_trial), activity.findViewById<TextView>(R.id.tvType).text.toString())
        assertEquals("1.2.0", activity.findViewById<TextView>(R.id.tvVersion).text.toString())
    }

    @Test
    fun documentTheReaderCannotOpenGoesToAnotherApp() {
        com.syvonix.lib.applet.main.FinAppEnv.setup(com.syvonix.lib.applet.client.FinAppConfig.Builder().build(), false)
        val file = File(app.cacheDir, "report.pdf").apply { writeText("%PDF-1.4") }
        val intent = Intent(app, DocumentViewerActivity::class.java)
            .putExtra("filePath", file.absolutePath).putExtra("fileExt", "pdf")
        val activity = Robolectric.buildActivity(DocumentViewerActivity::class.java, intent).setup().get()
        activity.onCallBackAction(19, 1, null)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(File(app.cacheDir, "download/public/report.pdf").isFile)
    }

    @Test
    fun linkWaitsForTheSdkThenGivesUp() {
        val scheme = app.getString(R.string.fin_applet_router_url_scheme)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("$scheme://applet/appid/x1?apiServer=http://localhost:8080"))
        val activity = Robolectric.buildActivity(UrlRouterActivity::class.java, intent).setup().get()
        assertTrue(activity.isFinishing)
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(app.getString(R.string.fin_applet_not_start_router), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun shortcutHintOpensTheHelpPageInTheWebScreen() {
        com.syvonix.lib.applet.main.FinAppEnv.setup(com.syvonix.lib.applet.client.FinAppConfig.Builder().build(), false)
        val host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        val info = FinAppInfo().apply { appId = "s1"; finStoreConfig = FinStoreConfig("k", "s", "http://localhost:8080", "", "api/v1/mop", "", "SHA") }
        ShortcutHintDialog(host, info).apply { show() }.findViewById<TextView>(R.id.tvDetail).performClick()
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        assertEquals("http://localhost:8080/mop/scattered-page/#/save-desktop-error", intent.getStringExtra("url"))
        val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertEquals(intent.getStringExtra("url"), shadowOf(find(page.window.decorView, android.webkit.WebView::class.java)).lastLoadedUrl)
    }

    private fun <T> find(view: android.view.View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view) else
        (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }
}
