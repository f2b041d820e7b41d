/*
 * Drives the applet SDK's secondary screens under Robolectric: type info with its trial button and
 * error state, the about screen and its privacy guide link, the document viewer's hand-off to
 * another app, the deep-link router, and the web page screen with its JS bridge. Tests that need
 * an applet store create an AppletFixture through gate(), which records it so tearDown closes it
 * after each test. The fixture's store serves applets and files, and its apiServer address goes
 * into the links. Screens are chained as in the app: each activity is built from the intent its
 * predecessor fired, read back with shadowOf(...).nextStartedActivity, and background work is
 * awaited by waitFor polling.
 */
package com.syvonix.lib.applet.modules

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.jsbridge.JSBridgeInterface
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.remote.ExtensionWebApiService
import com.syvonix.lib.applet.widget.ModalDialog
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import com.syvonix.lib.applet.modules.documentviewer.DocumentViewerActivity
import com.syvonix.lib.applet.modules.shortcut.dialog.ShortcutHintDialog
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.modules.urlrouter.UrlRouterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** About, type info and trial start, the document viewer's hand-off, the web page, the deep-link router. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Robolectric's application for this run; its string resources give the expected texts and the
     * router scheme.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Set only by gate(), so tests that never call it leave it null and tearDown does nothing for
     * them.
     */
    private var fixture: AppletFixture? = null

    @After
    fun tearDown() {
        // Closed after every test so the next test starts with its own fixture.
        fixture?.close()
    }

    /**
     * Fixtures are always made here, so none is left open.
     */
    private fun gate() = AppletFixture().also { fixture = it }

    /** Opens type info as its starter does and taps its trial button; returns the applet screen that start asks for. */
    private fun startTrial(gate: AppletFixture, info: FinAppInfo, check: (FinAppletTypeInfoActivity) -> Unit = {}): FinAppHomeActivity {
        // A bare activity is the caller, because startWithAppInfo needs something to start from
        // and its shadow records the intent that was fired.
        val opener = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        FinAppletTypeInfoActivity.startWithAppInfo(opener, info, false, false)
        // Type info is built from exactly the intent its starter produced, so its extras arrive as
        // they do in the app.
        val typeInfo = Robolectric.buildActivity(FinAppletTypeInfoActivity::class.java, shadowOf(opener).nextStartedActivity).setup().get()
        // check runs after setup but before the click, while the screen still shows the applet.
        check(typeInfo)
        typeInfo.findViewById<View>(R.id.btnNext).performClick()
        // Starting the trial also finishes type info, so it does not stay under the applet.
        assertTrue(typeInfo.isFinishing)
        // gate.home turns the intent that type info fired into the applet's home activity.
        return gate.home(shadowOf(typeInfo).nextStartedActivity)
    }

    /**
     * Polls get for up to 10 seconds, idling the main looper before each try so posted callbacks
     * run, and returns the first non-null value; the 5 ms sleep gives background threads time. It
     * throws an AssertionError if nothing ever comes.
     */
    private fun <T> waitFor(get: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            get()?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("nothing came")
    }

    @Test
    fun typeInfoShowsTheAppletAndItsTrialButtonOpensIt() {
        val gate = gate()
        val home = startTrial(gate, gate.info("t1")) {
            assertEquals("Demo", it.findViewById<TextView>(R.id.tvName).text.toString())
            assertEquals(app.getString(R.string.fin_applet_type_trial), it.findViewById<TextView>(R.id.tvType).text.toString())
            assertEquals("1.2.0", it.findViewById<TextView>(R.id.tvVersion).text.toString())
        }
        // The home screen hosts the id passed to info, and FinAppEnv finds it under that same id.
        assertEquals("t1", home.appHost.appId)
        assertEquals(home, FinAppEnv.getAppletActivity("t1"))
    }

    @Test
    fun typeInfoShowsAStartErrorAndStartsNothing() {
        val opener = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // The screen is expected to show the error's message followed by its code in parentheses,
        // so "removed" and 13002 become "removed(13002)".
        FinAppletTypeInfoActivity.startWithError(opener, com.syvonix.lib.applet.model.Error(13002, "Gone", "removed"))
        val typeInfo = Robolectric.buildActivity(FinAppletTypeInfoActivity::class.java, shadowOf(opener).nextStartedActivity).setup().get()
        assertEquals(View.VISIBLE, typeInfo.findViewById<View>(R.id.rlError).visibility)
        assertEquals(View.GONE, typeInfo.findViewById<View>(R.id.rlAppletInfo).visibility)
        assertEquals("removed(13002)", typeInfo.findViewById<TextView>(R.id.tvErrorMessage).text.toString())
        // With an error on screen the button starts nothing.
        typeInfo.findViewById<View>(R.id.btnNext).performClick()
        assertNull(shadowOf(typeInfo).nextStartedActivity)
    }

    @Test
    fun aboutScreenShowsTheAppletAndFetchesItsPrivacyGuide() {
        val gate = gate()
        // The store answers t2's privacy request with this JSON; its htmlStr is what the about
        // screen passes on to the web page.
        gate.store.write("t2/privacy.json", """{"htmlStr":"<p>guide</p>"}""")
        // privacySettingType makes the about screen show a privacy statement with a link, and the
        // two tags are expected joined by "、".
        val home = gate.open(gate.info("t2").apply { appTag = listOf("maps", "food"); privacySettingType = 2 })
        MoreMenuHelper.goToAboutPage(home, "t2")
        val about = Robolectric.buildActivity(AboutAppletActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals("Demo", about.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("maps、food", about.findViewById<TextView>(R.id.tvAppTag).text.toString())
        val statement = about.findViewById<TextView>(R.id.tvPrivacyStatement)
        (statement.text as Spanned).getSpans(0, statement.text.length, AboutAppletActivity.PrivacyLinkSpan::class.java)
            .single().onClick(statement)
        // The guide is fetched in the background, so the web page intent appears only after some
        // looper turns.
        val page = waitFor { shadowOf(about).nextStartedActivity }
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals("<p>guide</p>", page.getStringExtra("data"))
    }

    @Test
    fun documentTheReaderCannotOpenGoesToAnotherApp() {
        // Only FinAppEnv is set up here; the viewer reads a local file and needs no fixture.
        FinAppEnv.setup(FinAppConfig.Builder().build(), false)
        val file = File(app.cacheDir, "report.pdf").apply { writeText("%PDF-1.4") }
        val intent = Intent(app, DocumentViewerActivity::class.java)
            .putExtra("filePath", file.absolutePath).putExtra("fileExt", "pdf")
        val activity = Robolectric.buildActivity(DocumentViewerActivity::class.java, intent).setup().get()
        // Under Robolectric the document reader cannot initialise, so the screen shows that
        // failure text.
        assertEquals(app.getString(R.string.fin_applet_init_tbs_plugin_failed), activity.findViewById<TextView>(R.id.tvDownloadingTbs).text.toString())
        // This callback makes the viewer hand the file to another app with an ACTION_VIEW intent.
        activity.onCallBackAction(19, 1, null)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Before the hand-off the file is copied to download/public inside the cache directory.
        assertTrue(File(app.cacheDir, "download/public/report.pdf").isFile)
    }

    @Test
    fun linkWaitsForTheSdkThenGivesUp() {
        val scheme = app.getString(R.string.fin_applet_router_url_scheme)
        // The link names applet x1 and an apiServer, but no fixture has been set up in this test.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("$scheme://applet/appid/x1?apiServer=http://localhost:8080"))
        val activity = Robolectric.buildActivity(UrlRouterActivity::class.java, intent).setup().get()
        // The router finishes at once whatever the outcome; the link is handled afterwards.
        assertTrue(activity.isFinishing)
        // Running three seconds of main looper time lets the router's wait for the SDK run out; it
        // then shows the not-started toast and starts nothing.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(app.getString(R.string.fin_applet_not_start_router), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun linkStartsItsAppletAndAMalformedOneIsRefused() {
        // Both applets sit in the same store, but only x1 is named by a well-formed link.
        val store = gate().store
        store.applet("x1", "Linked", 1, "PKG")
        store.applet("x2", "Other", 1, "PKG")
        val scheme = app.getString(R.string.fin_applet_router_url_scheme)
        // Each call builds a fresh router for one link, as if the system had delivered it.
        fun open(url: String) = Robolectric.buildActivity(UrlRouterActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get()

        // The id after appid is empty, so this link is refused.
        open("$scheme://applet/appid/?apiServer=${store.apiServer}")
        // The appid segment is missing, so this link is refused too.
        open("$scheme://applet/x2?apiServer=${store.apiServer}")
        // Only this well-formed link, which also carries a page path, should start an applet.
        open("$scheme://applet/appid/x1?apiServer=${store.apiServer}&path=pages/a")
        // The router starts the applet from the application context, so the intent is recorded on
        // the application's shadow.
        val start = waitFor { shadowOf(app).nextStartedActivity }
        // The applet info travels as JSON under finAppInfo; its title comes from the store and its
        // apiServer from the link.
        val started = gSon.fromJson(start.getStringExtra("finAppInfo"), FinAppInfo::class.java)
        assertEquals("Linked", started.appTitle)
        assertEquals(store.apiServer, started.finStoreConfig.apiServer)
        // Gives any late start from the two refused links time to arrive; none may.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun webPageOpensTheHelpPageAndAnswersThePagesCallsThroughItsApplet() {
        val gate = gate()
        val info = gate.info("s1")
        val home = gate.open(info)
        // The detail text of the shortcut hint opens the store's help page about a failed save to
        // the desktop.
        ShortcutHintDialog(home, info).apply { show() }.findViewById<TextView>(R.id.tvDetail).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        assertEquals("${gate.store.apiServer}/mop/scattered-page/#/save-desktop-error", intent.getStringExtra("url"))
        // WebViewActivity binds ExtensionWebApiService, and Robolectric binds nothing by itself,
        // so the service is created here and its binder registered for that component.
        val apis = Robolectric.buildService(ExtensionWebApiService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ExtensionWebApiService::class.java), apis.onBind(null))
        val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // The page's WebView is found by walking the view tree rather than by id.
        val webView = find(page.window.decorView, android.webkit.WebView::class.java)!!
        val web = shadowOf(webView)
        assertEquals(intent.getStringExtra("url"), web.lastLoadedUrl)

        // Calling invoke(event, params, callbackId) on the FinChatJSCore interface plays the
        // page's script; answers come back through webInvokeCallbackHandler with the same callback
        // id.
        val core = web.getJavascriptInterface("FinChatJSCore") as JSBridgeInterface
        core.invoke("initPage", "{}", "1")
        assertTrue(web.lastEvaluatedJavascript.startsWith("javascript:FinChatJSBridge.webInvokeCallbackHandler(1,"))
        // showModal opens a ModalDialog; pressing its right button must answer callback 2 with
        // confirm true.
        core.invoke("showModal", """{"title":"Save","content":"Keep it?"}""", "2")
        val modal = waitFor { ShadowDialog.getLatestDialog() as? ModalDialog }
        modal.findViewById<View>(R.id.dlg_right_btn).performClick()
        val answer = waitFor { web.lastEvaluatedJavascript.takeIf { it.contains("webInvokeCallbackHandler(2,") } }
        assertTrue(answer, answer.contains("\"confirm\":true"))

        // A router-scheme link inside the page is not loaded by the WebView:
        // shouldOverrideUrlLoading returns true and the page starts an activity with that URI as
        // its data.
        val link = Uri.parse("${app.getString(R.string.fin_applet_router_url_scheme)}://applet/appid/x9")
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, object : android.webkit.WebResourceRequest {
            override fun getUrl() = link
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }))
        assertEquals(link, shadowOf(page).nextStartedActivity.data)
    }

    /**
     * Depth-first search that returns the first view of the given type, or null when the tree has
     * none.
     */
    private fun <T> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view) else
        (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }
}
