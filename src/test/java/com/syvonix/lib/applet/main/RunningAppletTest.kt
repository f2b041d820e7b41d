/*
 * Opens app1 through LaunchFixture and calls each host-to-applet API of the manager. These are
 * callJS into a page, custom events to the service, a call handled in the applet process, the web
 * view's URL and user agent, the running applet's info and a screenshot. answer() collects the
 * results. A recording Bridge replaces the page's bridge where a test must see what reached the
 * page.
 */
package com.syvonix.lib.applet.main

import android.graphics.Bitmap
import android.webkit.ValueCallback
import android.webkit.WebView
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.IAppletProcessApiManager
import com.syvonix.lib.applet.service.JSBridgeSender
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The host app talks to a running applet through the main process's AIDL service. */
@RunWith(RobolectricTestRunner::class)
class RunningAppletTest {
    private val launch = LaunchFixture()
    /**
     * JUnit builds a new instance for each test, so every test gets its own launch and running
     * applet.
     */
    private val host = launch.open(launch.applet("app1", "Demo")).appHost
    private val api = FinAppClient.appletApiManager

    /** A page's JS side: it keeps each script and answers "ran". */
    private class Bridge : JSBridgeSender {
        val scripts = mutableListOf<String>()
        override fun executeJavaScript(script: String, valueCallback: ValueCallback<String>?) {
            scripts += script
            valueCallback?.onReceiveValue("ran")
        }
    }

    /**
     * Unit stands for no answer yet, since a success value may itself be null. An error becomes
     * "error <code>", and Unit comes back if nothing answers within 5 seconds.
     */
    private fun <T> answer(call: (FinCallback<T>) -> Unit): Any? {
        var result: Any? = Unit
        call(object : FinCallback<T> {
            override fun onSuccess(value: T?) { result = value }
            override fun onError(code: Int, error: String?) { result = "error $code" }
            override fun onProgress(status: Int, info: String?) {}
        })
        launch.idleUntil { result != Unit }
        return result
    }

    @After
    fun clearHandler() {
        // The handler is static on FinAppProcessClient, so one set by a test would otherwise
        // answer the next test's callInAppletProcess.
        FinAppProcessClient.mainProcessCallHandler = null
    }

    @Test
    fun theHostCallsIntoTheApplet() {
        val page = host.getCurrentPage()!!
        val pageBridge = Bridge().also { page.pageBridge = it }

        assertEquals("ran", answer<String> { api.callJS("app1", "onShow", "{\"a\":1}", page.pageId, it) })
        // The script carries the event name, the parameter JSON and the page id, and the bridge's
        // "ran" is what callJS answered.
        assertEquals(listOf("PageJSBridge.subscribeHandler(\"onShow\",{\"a\":1},${page.pageId})"), pageBridge.scripts)

        api.sendCustomEvent("app1", "{\"n\":1}")
        api.sendCustomEvent(launch.app, "{\"n\":2}")
        // One event is addressed by appId and one by context, and both must reach the service
        // before their order is checked.
        launch.idleUntil { launch.evaluate(host, "events.length") == "2" }
        assertEquals("onCustomEvent {\"n\":1}|onCustomEvent {\"n\":2}", launch.evaluate(host, "events.join('|')"))

        FinAppProcessClient.getAppletProcessApiManager("app1").setMainProcessCallHandler(object : IAppletProcessApiManager.MainProcessCallHandler {
            override fun onMainProcessCall(name: String, params: String?, callback: FinCallback<String>) = callback.onSuccess("$name $params")
        })
        assertEquals("sum [1,2]", answer<String> { api.callInAppletProcess("app1", "sum", "[1,2]", it) })

        page.webView.loadUrl("file:///android_asset/page.html")
        assertEquals("file:///android_asset/page.html", answer<String> { api.getCurrentWebViewURL(it) })
        assertEquals(page.webView.settings.userAgentString, answer<String> { api.getCurrentWebViewUserAgent(it) })

        // The running applet's info, as its process answers it: its title and its store.
        val running = api.getAppletInfoFromRunning("app1")!!
        assertEquals("Demo" to launch.store.apiServer, running.appTitle to running.finStoreConfig.apiServer)

        // The bitmap comes back through the callback and has the current page's width and height.
        val picture = answer<Bitmap> { api.captureAppletPicture("app1", it) } as Bitmap
        assertEquals(page.width to page.height, picture.width to picture.height)
    }

    @Test
    fun movingTheAppletToTheFrontKeepsItRunning() {
        api.moveTaskToFront("app1")
        // The wait gives a finish up to 500 ms to happen; the activity still not finishing is the
        // result.
        launch.idleUntil(500) { host.activity.isFinishing }
        assertFalse(host.activity.isFinishing)
    }

    @Test
    fun callsTheAppletCannotTakeFail() {
        host.getCurrentPage()!!.pageBridge = null
        // With no page bridge, callJS fails with -1. callInAppletProcess fails the same way
        // because no handler is set.
        assertEquals("error -1", answer<String> { api.callJS("app1", "onShow", "{}", 1, it) })
        assertEquals("error -1", answer<String> { api.callInAppletProcess("app1", "sum", "[1,2]", it) })
    }
}
