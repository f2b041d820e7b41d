/*
 * Robolectric tests that open the applet's home screen the way a launch does and check the page it
 * shows. They cover the frame loaded from the applet's source folder into a pooled web view, the
 * request interception of that view's client, the navigation bar, the capsule buttons and the more
 * menu. Every test goes through open, which reads the environment from the intent, binds the API
 * service, writes the page frame and only then builds and idles the activity, so files written by
 * a test's prepare block exist before the page loads. Service stands in for the JS service to
 * capture scripts sent by menu actions. reset clears the process-wide capsule handler and referer
 * base path that some tests change.
 */
package com.syvonix.lib.applet.page

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.LaunchFixture
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.webview.AppWebViewClient
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.sdk.api.IShareAppletHandler
import com.syvonix.lib.applet.service.JSBridgeSender
import com.syvonix.lib.applet.service.favorite.FavoriteManager
import com.syvonix.lib.applet.storage.debug.DebugModeStore
import com.syvonix.lib.applet.utils.RefererUtil
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.robolectric.shadows.ShadowToast
import com.syvonix.lib.applet.utils.StorageUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PageTest {
    /**
     * The Robolectric application, used both for storage paths and for building the launch intent.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Applet info shared by every test; its app id and its store config's name also pick the
     * folders that sourceDir and cacheFramework write into, so these must stay in step.
     */
    private val info = FinAppInfo().apply {
        appId = "app1"
        appTitle = "Demo"
        frameworkVersion = "1.0"
        finStoreConfig = FinStoreConfig("k", "s", "https://store.test", "", "", "", "MD5")
    }
    /**
     * Folder the launch reads the applet's files from, built from the store name, "1.0" and the
     * app id; open writes view.html here before the activity starts.
     */
    private val sourceDir: File
        get() = StorageUtil.getSourceDir(app, info.finStoreConfig.storeName, "1.0", "app1")

    /**
     * Clears process-wide state that some tests set, so a capsule handler or a referer base path
     * cannot leak into the next test.
     */
    @After
    fun reset() {
        FinAppProcessClient.capsuleHandler = null
        RefererUtil.basePath = ""
    }

    /** The host's share handler, as the SDK's config names it. */
    class Shares : IShareAppletHandler {
        /**
         * The SDK is given this class, not an instance (setShareAppletHandler takes
         * Shares::class.java), so results can only be read back through the companion's static
         * list.
         */
        override fun onShareApplet(activity: Activity, appInfo: FinAppInfo, appletPagePath: String) {
            shared += appInfo.appId
        }

        companion object {
            val shared = mutableListOf<String>()
        }
    }

    /** Plays the applet's JS service: keeps the scripts sent to it and answers each with [reply]. */
    private class Service(var reply: String? = null) : JSBridgeSender {
        /**
         * Every script sent, in order; tests read the last one to see which event a menu action
         * produced.
         */
        val scripts = mutableListOf<String>()

        override fun executeJavaScript(script: String, valueCallback: ValueCallback<String>?) {
            scripts += script
            // Answers at once with reply, so a caller waiting on the service's answer gets it
            // synchronously; the callback receives null when no reply was set.
            valueCallback?.onReceiveValue(reply)
        }
    }

    /**
     * Puts a framework file where the launch looks for a cached one; tests call it from open's
     * prepare step so it exists before the page chooses its web view client.
     */
    private fun cacheFramework() =
        StorageUtil.getStreamLoadFrameworkFile(app, info.finStoreConfig.storeName, "1.0").writeText("pkg")

    /**
     * Opens the applet's screen as its launch does, with the page frame in the applet's source
     * (the config names the folders) and what [prepare] writes.
     */
    private fun open(
        config: FinAppConfig = FinAppConfig.Builder().setProductIdentification("acme").build(),
        prepare: () -> Unit = {}
    ): FinAppHomeActivity {
        // Info and config travel as JSON through gSon, and the activity below is built from this
        // same intent, so FinAppEnv and the activity see the same values.
        val intent = Intent(app, FinAppHomeActivity.AppHome0::class.java)
            .putExtra("finAppInfo", gSon.toJson(info)).putExtra("finAppConfig", gSon.toJson(config))
        // Order matters: the environment and API service are set up and view.html is written
        // before the activity is created, since the page starts loading its frame during setup.
        FinAppEnv.setup(intent)
        LaunchFixture.bindApiService(app)
        File(sourceDir, "view.html").writeText("<html><body>frame</body></html>")
        // Runs after view.html is written, so a test can add files or delete the frame while the
        // activity still does not exist.
        prepare()
        // Idling runs the main-looper tasks queued during setup, so the first page exists when a
        // test reads it.
        return Robolectric.buildActivity(FinAppHomeActivity.AppHome0::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Drains every task posted to Robolectric's paused main looper, running queued UI work
     * synchronously.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The page on top of the host; the !! makes a test fail at once if no page was opened.
     */
    private fun page(activity: FinAppHomeActivity) = activity.appHost.getCurrentPage()!!

    /**
     * Shadow of the platform WebView inside the page's wrapper, used to read what was loaded into
     * it and what script it evaluated.
     */
    private fun innerWebView(page: Page) = shadowOf(page.webView.getInnerView() as android.webkit.WebView)

    /** Taps the item of the view whose text is [title]. */
    private fun tap(root: View, title: String) {
        // Depth-first search returning the first TextView whose text equals title exactly, or
        // null.
        fun find(view: View): View? = when {
            view is TextView && view.text == title -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        var view = find(root) ?: throw AssertionError("no $title")
        // The click listener often sits on a container around the title, so climb the parents
        // until a view has one; the cast fails if the root is reached without finding it.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        // Lets the effects of the click, such as toasts or started activities, run before the test
        // checks them.
        idle()
    }

    @Test
    fun pageShowsItsFrameInAPooledWebViewWithTheAppletsUserAgent() {
        val page = page(open())
        // The frame loads asynchronously, so poll for up to 10 seconds, sleeping 10 ms and
        // draining the main looper each time; the !! below fails the test if it never arrived.
        val end = System.currentTimeMillis() + 10_000
        while (innerWebView(page).lastLoadDataWithBaseURL == null && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            idle()
        }
        val loaded = innerWebView(page).lastLoadDataWithBaseURL!!
        // The base URL is the source folder's file URI with a trailing slash, so relative paths in
        // the frame resolve inside that folder.
        assertEquals(Uri.fromFile(sourceDir).toString() + "/", loaded.baseUrl)
        assertTrue(loaded.data.contains("<body>frame</body>"))
        // The user agent ends with the product identification from open's default config; the
        // trailing space belongs to the expected string.
        assertTrue(page.webView.settings.userAgentString.endsWith("Provider/acme (miniprogram; acme; runtimeSdkVersion/2.45.11) "))
        // Events for the page reach its web view's bridge.
        page.subscribeHandler("onShow", "{}")
        // The event name is quoted, the data passed as raw JSON and the page id appended, so only
        // this page's bridge handles the event.
        assertEquals("PageJSBridge.subscribeHandler(\"onShow\",{},${page.pageId})", innerWebView(page).lastEvaluatedJavascript)
    }

    @Test
    fun poolHoldsAtMostThreeViewsAndHandsOutTheOldestFirst() {
        val host = open().appHost
        // The web view pool belongs to the app context, so views warmed during the launch are
        // already in it.
        val manager = host.getAppContext().webViewManager
        // The launch's and the first page's warm-ups pooled two views; four more calls add only one.
        repeat(4) { manager.createWebView(info) }
        // Deleting the frame now means only views created from here on lack it, which tells pooled
        // views apart from new ones.
        File(sourceDir, "view.html").delete()
        // The first three calls empty the pool; the fourth finds it empty and builds a new view.
        val taken = List(4) { manager.removeFinPageWebView(info) }
        // The three pooled views had the frame; the fourth is new and finds none.
        assertEquals(listOf(true, true, true, false), taken.map { it.isViewHtmlPreLoaded })
        // Four distinct instances: a pooled view leaves the pool when it is handed out, so none is
        // given twice.
        assertEquals(4, taken.toSet().size)
    }

    @Test
    fun cachedFrameworkGivesThePageAClientServingLocalFilesWithOpenHeaders() {
        val page = page(open {
            cacheFramework()
            File(sourceDir, "app.js").writeText("var a = 1;")
        })
        val client = page.webView.getWebViewClient() as AppWebViewClient
        // A file URL inside the source folder is answered from disk with the file's content.
        val found = client.shouldInterceptRequest(page.webView, Uri.fromFile(File(sourceDir, "app.js")).toString())!!
        assertEquals("var a = 1;", found.data.reader().readText())
        assertEquals("*", found.responseHeaders["Access-Control-Allow-Origin"])
        assertEquals("no-store, no-cache", found.responseHeaders["Cache-Control"])
        // A file missing from the source folder is not intercepted; null lets the web view handle
        // the request itself.
        assertEquals(null, client.shouldInterceptRequest(page.webView, Uri.fromFile(File(sourceDir, "none.js")).toString()))
    }

    @Test
    fun navigationBarTitlesThePageAndItsBackButtonClosesAPageOverTheFirst() {
        val activity = open()
        val first = page(activity)
        // The title is the applet's title, and the first page hides its back button since there is
        // nothing to go back to.
        assertEquals("Demo", first.navigationBar.findViewById<TextView>(R.id.leftTitleTv).text)
        assertEquals(View.GONE, first.navigationBar.findViewById<View>(R.id.leftBtn).visibility)
        // Opening a page over the first hides the first rather than removing it, so going back can
        // show it again.
        val second = activity.appHost.getPageManager()!!.openPage("pages/b")
        assertEquals(View.GONE, first.visibility)
        // Back on the second page closes it and makes the first page current and visible again.
        second.navigationBar.findViewById<View>(R.id.leftBtn).performClick()
        assertEquals(first, page(activity))
        assertEquals(View.VISIBLE, first.visibility)
        // The hidden measuring bar reports the capsule's bounds for the service.
        val button = activity.appHost.navigationBarContainer.getButtonInfo()!!
        assertEquals(88.0, button.getDouble("width"), 0.01)
        assertNotNull(activity.findViewById<CapsuleView>(R.id.capsuleView))
    }

    @Test
    fun capsuleMoreTogglesThePagesMenuAndCloseFinishesTheApplet() {
        val activity = open()
        val page = page(activity)
        // The more menu is the page's last child, so it is drawn above the web view; more toggles
        // it and close finishes the activity.
        val menu = page.getChildAt(page.childCount - 1)
        page.capsuleView.findViewById<View>(R.id.rl_more).performClick()
        assertEquals(View.VISIBLE, menu.visibility)
        page.capsuleView.findViewById<View>(R.id.rl_more).performClick()
        assertEquals(View.GONE, menu.visibility)
        page.capsuleView.findViewById<View>(R.id.fl_close).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aCapsuleHandlerTakesTheClicksAndCanStillDoTheDefault() {
        val activity = open()
        val page = page(activity)
        val seen = mutableListOf<String>()
        // With a handler set, capsule clicks go to it instead of the default actions; the handler
        // it receives can still run the default, here showing the menu.
        FinAppProcessClient.capsuleHandler = object : CapsuleHandler() {
            override fun onMoreButtonClick(context: android.content.Context, appId: String, handler: MoreButtonClickHandler) {
                seen += "more $appId"
                handler.changeDefaultMoreMenuVisibility()
            }

            override fun onCloseButtonClick(context: android.content.Context, appId: String, handler: CloseButtonClickHandler) {
                seen += "close $appId"
            }
        }
        page.capsuleView.findViewById<View>(R.id.rl_more).performClick()
        page.capsuleView.findViewById<View>(R.id.fl_close).performClick()
        assertEquals(listOf("more app1", "close app1"), seen)
        // The menu is visible only because the handler asked for the default, and the activity
        // keeps running because the close handler did nothing.
        assertEquals(View.VISIBLE, page.getChildAt(page.childCount - 1).visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun networkRequestsGoOutWithTheAppletsRefererOrGetOpenHeadersForFontsAndImages() {
        val referers = mutableListOf<String?>()
        // Local HTTP server on a free port (0) that records each request's Referer header and
        // answers "ok" with a content length of 2.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                referers += exchange.requestHeaders.getFirst("Referer")
                exchange.sendResponseHeaders(200, 2)
                exchange.responseBody.use { it.write("ok".toByteArray()) }
            }
            start()
        }
        try {
            val page = page(open { cacheFramework() })
            val client = page.webView.getWebViewClient()!!
            val base = "http://127.0.0.1:${server.address.port}"
            // The font request is fetched through the client and returned with open CORS headers;
            // no referer is sent yet because basePath is empty.
            val font = client.shouldInterceptRequest(page.webView, "$base/f.woff2")!!
            assertEquals("ok", font.data.reader().readText())
            assertEquals("*", font.responseHeaders["Access-Control-Allow-Origin"])
            // An .html request is not intercepted and never reaches the server, which is why
            // referers ends with two entries for three requests.
            assertNull(client.shouldInterceptRequest(page.webView, "$base/index.html"))
            // Once a base path is set, outgoing requests carry a referer built from it, the app
            // id, "0" and view.html, as the last assertion shows.
            RefererUtil.basePath = "https://referer.test"
            assertEquals("ok", client.shouldInterceptRequest(page.webView, "$base/a.png")!!.data.reader().readText())
            assertEquals(listOf(null, "https://referer.test/app1/0/view.html"), referers)
        } finally {
            // Stops the server without waiting, even when an assertion failed.
            server.stop(0)
        }
    }

    @Test
    @Config(qualifiers = "w1200dp-h700dp")
    fun moreMenuListsTheBuiltInAndTheAppletsEntriesAndEachActs() {
        // The store's custom data adds one applet menu entry, "Contact", after the built-in ones.
        info.info = mapOf("finStoreApp" to """{"customData":{"menuInfo":{"list":[{"id":"contact","name":"Contact"}]}}}""")
        val ui = FinAppConfig.UIConfig().apply {
            // Share and favorite entries appear only when these are set to not hidden.
            setHideShareAppletMenu(false)
            setHideFavoriteMenu(false)
        }
        // Favorites are stored under the user id, and Share calls the handler class given here.
        val activity = open(FinAppConfig.Builder().setUiConfig(ui).setUserId("u1").setShareAppletHandler(Shares::class.java).build())
        // Set after open, so scripts sent by menu actions land in this recorder.
        val service = Service().also { activity.appHost.serviceBridge = it }
        val page = page(activity)
        // Opens the menu, lets it render, then taps the entry titled title.
        fun choose(title: String) {
            page.toggleMoreMenu()
            idle()
            tap(page.getChildAt(page.childCount - 1), title)
        }
        choose("Favorite")
        // The first tap adds the applet to the user's favorites and toasts; the second tap removes
        // it again.
        assertEquals(true, FavoriteManager.getInstance().isFavorite("u1", "app1"))
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast())
        choose("Favorite")
        assertEquals(false, FavoriteManager.getInstance().isFavorite("u1", "app1"))
        choose("About")
        assertEquals(AboutAppletActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        choose("Settings")
        assertEquals(AppletScopeSettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        choose("Share")
        assertEquals(listOf("app1"), Shares.shared)
        choose("Forward")
        // Forward asks the service for the share message through the onShareAppMessage event.
        assertTrue(service.scripts.last().startsWith("ServiceJSBridge.subscribeHandler(\"onShareAppMessage\""))
        choose("Contact")
        // An applet's own entry sends its menu id to the service.
        assertTrue(service.scripts.last().contains("\"menuId\":\"contact\""))
        choose("Debug")
        // Debug mode is stored per app id, and the toast shows the enabled state.
        assertTrue(DebugModeStore(activity, "app1").isEnabled)
        assertEquals(activity.getString(R.string.fin_applet_debug_mode, activity.getString(R.string.fin_applet_debug_mode_enable)), ShadowToast.getTextOfLatestToast())
        choose("Restart")
        // Restart ends the current activity, so it is destroyed once the looper idles.
        assertTrue(activity.isDestroyed)
    }

    @Test
    fun menuListFromTheServiceCarriesTheFavoriteStateOnItsShareEntry() {
        val activity = open()
        // The reply marks the first menu as the share entry through its onShareAppMessage event
        // name.
        val service = Service("""[{"menuId":"a","eventName":"onShareAppMessage"},{"menuId":"b"}]""")
        activity.appHost.serviceBridge = service
        // Adding the favorite first lets the share entry's value report true.
        FavoriteManager.getInstance().addFavorite(activity.appHost, {}, {})
        var menus: JSONArray? = null
        // checkMenus sends one script carrying the menu ids to the service and gives the parsed
        // reply to the callback, with the favorite state added as value on the share entry only.
        MoreMenuHelper.checkMenus(activity, listOf("a", "b")) { menus = it }
        assertTrue(service.scripts.single().contains("{\"menuIds\":[\"a\",\"b\"]}"))
        assertEquals(true, menus!!.getJSONObject(0).getBoolean("value"))
        assertFalse(menus!!.getJSONObject(1).has("value"))
        // A reply that is not a JSON array still calls back, with an empty list.
        service.reply = "no list"
        MoreMenuHelper.checkMenus(activity, listOf("a")) { menus = it }
        assertEquals(0, menus!!.length())
    }

    @Test
    fun pagedMenuShowsTheEntriesInTheStoresOrderEightToAPage() {
        // Six built-in entries followed by three applet entries marked isBuiltin false, nine in
        // all.
        val entries = listOf("debug", "about", "forward", "feedback", "setting", "restart").map { """{"id":"$it","name":"${it.uppercase()}"}""" } +
            (1..3).map { """{"id":"c$it","name":"C$it","isBuiltin":false}""" }
        info.info = mapOf("finStoreApp" to """{"customData":{"menuInfoV2":{"list":[${entries.joinToString(",")}]}}}""")
        // Selects the paged menu layout instead of the default list.
        val ui = FinAppConfig.UIConfig().apply { moreMenuStyle = FinAppConfig.UIConfig.MORE_MENU_PAGE }
        val activity = open(FinAppConfig.Builder().setUiConfig(ui).build())
        val service = Service().also { activity.appHost.serviceBridge = it }
        val page = page(activity)
        page.toggleMoreMenu()
        idle()
        val pager = page.findViewById<ViewPager>(R.id.vpMenus)
        // Nine entries at eight per page make two pages.
        assertEquals(2, pager.adapter!!.count)
        fun titles(view: View): List<CharSequence> = when {
            view is TextView && view.id == R.id.tvTitle -> listOf(view.text)
            view is ViewGroup -> (0 until view.childCount).flatMap { titles(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Titles follow the store's order across both pages and use the store's names as given.
        assertEquals(listOf("DEBUG", "ABOUT", "FORWARD", "FEEDBACK", "SETTING", "RESTART", "C1", "C2", "C3"), titles(pager))
        // C3 is on the second page, and tapping it sends its menu id to the service like any
        // applet entry.
        tap(pager, "C3")
        assertTrue(service.scripts.last().contains("\"menuId\":\"c3\""))
    }
}
