/*
 * Checks two webview helpers. The first is when TbsHelper allows the X5 core to be used. The
 * second is how a WebViewClient written against the IWebView wrapper becomes an android.webkit
 * client. The adapted client must hand the wrapper, never the platform view, to every callback. It
 * must also send an error to the old or the new error callback according to the request's frame.
 */
package com.syvonix.lib.applet.webview

import android.content.Context
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.tencent.smtt.sdk.QbSdk
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebViewClientsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * A minimal request with a fixed URL and frame flag; the other members return plain defaults.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun x5IsUsedOnlyWithAnInstalledCoreThatNothingDisables() {
        // Before any core is installed, X5 is not used even though neither flag disables it.
        assertFalse(TbsHelper.isX5InitFinished(context, false, null))
        val core = File(context.cacheDir, "core.tbs").apply { writeText("core") }
        // Installs a local core file, after which the result depends only on the two flags.
        QbSdk.installLocalTbsCore(context, 46011, core.path)
        // With the core present and no flag given, X5 is used, while a true first flag alone turns
        // it off.
        assertTrue(TbsHelper.isX5InitFinished(context, null, null))
        assertFalse(TbsHelper.isX5InitFinished(context, true, null))
        // The request's setting wins over the config's, both ways.
        assertTrue(TbsHelper.isX5InitFinished(context, true, false))
        assertFalse(TbsHelper.isX5InitFinished(context, false, true))
    }

    @Test
    fun platformCallbacksReachTheClientWithTheWrapper() {
        // The wrapper given to toPlatformClient; every callback must receive this very object.
        val wrapper = object : IWebView {
            override fun getWebView(): View = View(context)
            override val url: String? = null
        }
        val served = WebResourceResponse("text/plain", "UTF-8", null)
        val seen = mutableListOf<String>()
        val client = object : WebViewClient() {
            override fun shouldInterceptRequest(view: IWebView, url: String?): WebResourceResponse? {
                assertSame(wrapper, view)
                // Returning null for any other URL leaves that request to the webview's own
                // loading.
                return if (url == "https://a.test/x.js") served else null
            }

            override fun onReceivedError(view: IWebView, errorCode: Int, description: String?, failingUrl: String?) {
                seen += "old $errorCode $failingUrl"
            }

            override fun onReceivedError(view: IWebView, request: WebResourceRequest, error: WebResourceError) {
                seen += "new ${error.errorCode} ${error.description}"
            }
        }.toPlatformClient(wrapper)
        val webView = android.webkit.WebView(context)

        // The request's URL reaches the client as a string, and the matching one returns the very
        // response the client built.
        assertSame(served, client.shouldInterceptRequest(webView, request("https://a.test/x.js", false)))
        assertNull(client.shouldInterceptRequest(webView, request("https://a.test/y.js", false)))

        val error = object : android.webkit.WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "host lookup"
        }
        // A subresource error reaches only the new callback. A main-frame error reaches both, the
        // old one first with the request's URL as the failing URL, which is the order the expected
        // list records.
        client.onReceivedError(webView, request("https://a.test/sub.png", false), error)
        client.onReceivedError(webView, request("https://a.test/", true), error)
        assertEquals(listOf("new -2 host lookup", "old -2 https://a.test/", "new -2 host lookup"), seen)
    }
}
