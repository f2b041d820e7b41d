/*
 * Checks, under Robolectric, that an API call pushed into a page's JS bridge reaches a
 * host-registered or built-in handler and that the reply is the JavaScript last evaluated on the
 * page's WebView. The page helper builds an environment, an activity and a host for one applet id.
 * Each test invokes through JSBridgeInterface with a callback id, drains the main looper so posted
 * work runs, then checks substrings of the evaluated script: the callback id, the payload, and an
 * ok or fail message naming the API. Extension APIs go into FinAppClient.extensionApiManager,
 * which the applets in these tests share.
 */
package com.syvonix.lib.applet.api

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.jsbridge.JSBridgeInterface
import com.syvonix.lib.applet.lifecycle.LifecycleRegistry
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.LaunchFixture
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.storage.debug.DebugModeStore
import com.syvonix.lib.applet.widget.ModalDialog
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A page's JS calls FinChatJSCore.invoke; the answer comes back through the page's bridge. */
@RunWith(RobolectricTestRunner::class)
class ApiDispatchTest {

    /**
     * FinAppEnv.setup runs on every call with the given config, so a page built with a custom
     * config sees that config. A non-null storeRecord is stored under "finStoreApp" in the info
     * map; null leaves the map as FinAppInfo sets it.
     */
    private fun page(appId: String, config: FinAppConfig = FinAppConfig.Builder().build(), storeRecord: String? = null): PageWebView {
        FinAppEnv.setup(config, true)
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        // The theme is set before controller.setup() creates the activity, so anything the
        // activity inflates during creation uses it.
        controller.get().setTheme(R.style.FinAppletHomeTheme)
        val info = FinAppInfo().apply {
            this.appId = appId
            finStoreConfig = FinStoreConfig("k", "s", "http://localhost:8080", "", "api/v1/mop", "", "SHA")
            storeRecord?.let { info = mapOf("finStoreApp" to it) }
        }
        // The host is built on the fully set-up activity and gets a fresh LifecycleRegistry of its
        // own.
        val host = object : Host(controller.setup().get(), info) {
            override val lifecycleRegistry = LifecycleRegistry()
        }
        // The fin context is initialised before the PageWebView is built from this host.
        host.getFinContext().init()
        return PageWebView(host)
    }

    /**
     * The handler answers with "host-" plus the "who" parameter: {"who":"me"} gives "host-me", and
     * because optString returns "" for a missing key, {} gives "host-".
     */
    private fun registerHostName() = FinAppClient.extensionApiManager.registerApi(object : BaseApi(null) {
        override fun apis() = arrayOf("getHostName")
        override fun invoke(event: String, param: JSONObject, callback: ICallback) =
            callback.onSuccess(JSONObject().put("name", "host-" + param.optString("who")))
    })

    /**
     * The callback id is always "7", so assertions look for webInvokeCallbackHandler(7,. The
     * looper is idled before reading so the reply posted by the dispatch has run, and orEmpty
     * turns a missing script into "", so a check fails instead of throwing.
     */
    private fun PageWebView.call(api: String, params: String): String {
        JSBridgeInterface(host, pageJSBridge).invoke(api, params, "7")
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(getWebView() as android.webkit.WebView).lastEvaluatedJavascript.orEmpty()
    }

    @Test
    fun customApiOfTheHostAnswersAndItsWhiteListAndUnknownApisFail() {
        registerHostName()
        val answer = page("d1").call("getHostName", """{"who":"me"}""")
        // Passing answer as the message prints the whole script when the check fails.
        assertTrue(answer, answer.contains("webInvokeCallbackHandler(7,") && answer.contains("host-me") && answer.contains("getHostName:ok"))
        assertTrue(page("d1").call("noSuchApi", "{}").contains("noSuchApi:fail"))

        // Only "d2" gets an empty white list, so the API that answered for "d1" now fails for
        // "d2".
        FinAppClient.extensionApiManager.setLocalAppletApiWhiteList("d2", listOf())
        assertTrue(page("d2").call("getHostName", "{}").contains("getHostName:fail"))
    }

    @Test
    fun aLaunchedAppletsFirstCallReachesTheHostApiThroughItsApiService() {
        // LaunchFixture opens the applet through a full launch, so the page comes from the
        // launched host and not from the page helper.
        val launch = LaunchFixture()
        registerHostName()
        val page = launch.open(launch.applet("d7", "Demo")).appHost.getCurrentPage()!!.webView
        JSBridgeInterface(page.host, page.pageJSBridge).invoke("getHostName", """{"who":"first"}""", "3")
        val web = shadowOf(page.getWebView() as android.webkit.WebView)
        // The reply comes only after the launch's asynchronous steps, so the fixture idles until
        // the script for callback id 3 shows up, not just once.
        launch.idleUntil { web.lastEvaluatedJavascript.orEmpty().contains("webInvokeCallbackHandler(3,") }
        assertTrue(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.contains("host-first"))
    }

    @Test
    fun anApiTheStoreListsWithAUrlTakesOnlyThatUrl() {
        registerHostName()
        // The store record lists getHostName with one url; a url outside it is refused with "url
        // checked fail", while a url under it goes on to the host handler.
        val page = page("d6", storeRecord = """{"customData":{"apiInfo":[{"apiName":"getHostName","url":"https://ok.example"}]}}""")
        assertTrue(page.call("getHostName", """{"url":"https://evil.example/a"}""").contains("url checked fail"))
        assertTrue(page.call("getHostName", """{"url":"https://ok.example/a","who":"me"}""").contains("host-me"))
    }

    @Test
    fun setEnableDebugIsRefusedWhenTheHostForbidsIt() {
        // With the default config the call is allowed, and its effect is checked through the
        // stored debug flag for "d3", not through the reply.
        page("d3").call("setEnableDebug", """{"enableDebug":true}""")
        assertTrue(DebugModeStore(RuntimeEnvironment.getApplication(), "d3").isEnabled)
        val forbidden = FinAppConfig.Builder().setAppletDebugMode(FinAppConfig.AppletDebugMode.appletDebugModeForbidden).build()
        assertTrue(page("d4", forbidden).call("setEnableDebug", """{"enableDebug":true}""").contains("force forbidden"))
    }

    @Test
    fun showModalAnswersWithTheButtonPressed() {
        val page = page("d5")
        // Callback id "8" is used here; the reply can only come after a button on the dialog is
        // pressed.
        JSBridgeInterface(page.host, page.pageJSBridge).invoke("showModal", """{"title":"Sure?","content":"Go on"}""", "8")
        val modal = ShadowDialog.getLatestDialog() as ModalDialog
        // Pressing the left button answers with cancel set to true.
        modal.findViewById<android.view.View>(R.id.dlg_left_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val answer = shadowOf(page.getWebView() as android.webkit.WebView).lastEvaluatedJavascript
        assertTrue(answer, answer.contains("\"cancel\":true") && answer.contains("showModal:ok"))
    }

    @Test
    fun showActionSheetAnswersWithThePickedItem() {
        val page = page("d7")
        // "#ggg" cannot be parsed as a colour, yet the sheet must still open and answer.
        JSBridgeInterface(page.host, page.pageJSBridge).invoke("showActionSheet", """{"itemList":["Red","Blue"],"itemColor":"#ggg"}""", "9")
        val sheet = ShadowDialog.getLatestDialog()
        // findViewsWithText collects every view whose text matches "Blue", and single() fails
        // unless exactly one row does.
        val rows = ArrayList<android.view.View>().also { sheet.window!!.decorView.findViewsWithText(it, "Blue", android.view.View.FIND_VIEWS_WITH_TEXT) }
        rows.single().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val answer = shadowOf(page.getWebView() as android.webkit.WebView).lastEvaluatedJavascript
        // tapIndex is the zero-based position in itemList: "Blue" is the second item, so 1.
        assertTrue(answer, answer.contains("\"tapIndex\":1") && answer.contains("showActionSheet:ok"))
    }
}
