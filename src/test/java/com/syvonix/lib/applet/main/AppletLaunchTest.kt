/*
 * Drives a full store launch through LaunchFixture: the licence gate, then download and unzip, the
 * slot activity, the registry entry, the service script and the first page. The launch ends when
 * the web view reports full progress. A corrupt package takes the unzip error path, which answers
 * without opening any screen. The loading page is checked both for a running launch and for a
 * launch error that the router hands on.
 */
package com.syvonix.lib.applet.main

import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.ProcessRegistry
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A store applet opens in FinAppHomeActivity behind the licence gate, with its loading page, its service and its first page. */
@RunWith(RobolectricTestRunner::class)
class AppletLaunchTest {
    private val launch = LaunchFixture()

    @Test
    fun opensAStoreAppletBehindTheGate() {
        // Init failed in the fixture, so the gate stays shut for a direct call.
        assertEquals(10000, launch.initCode)
        var code: Int? = null
        // This is called directly rather than through launch.start, which alone sets initSuccess,
        // so the start is refused. The code is set before the assertion with no idling in between.
        FinAppClient.appletApiManager.startApplet(launch.app, IFinAppletRequest.fromAppId("launch1"), object : FinCallback<String> {
            override fun onSuccess(result: String?) {}
            override fun onError(c: Int, error: String?) { code = c }
        })
        assertEquals(11012, code)

        // The store serves the applet as a zip: downloaded, unpacked, and its first page is the package config's.
        val activity = launch.open(launch.applet("launch1", "Demo"))
        val page = activity.appHost.getCurrentPage()!!
        assertEquals("pages/index/index", page.pagePath)
        assertSame(activity, FinAppEnv.getAppletActivity("launch1"))
        // The applet's process reported itself to the main process, which now routes calls to it.
        assertEquals(activity.javaClass.name, ProcessRegistry.findProcess("launch1")?.activityName)
        assertEquals("launch1", FinAppClient.appletApiManager.getCurrentAppletId())
        // Its service runs on the engine: the store's framework and then the package's service script.
        assertEquals("launch1", launch.evaluate(activity.appHost, "started"))
        // With the package loaded, the first page's web view loads the package's view frame.
        val web = page.webView.getWebView() as android.webkit.WebView
        // The view frame reaches the web view through loadDataWithBaseURL, which can come some
        // loop turns after the page exists.
        launch.idleUntil { shadowOf(web).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("<body>Demo</body>"))
        // Once it has loaded, the launch ends and startApplet answers.
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        launch.idleUntil { launch.answer != null }
        assertEquals("success", launch.answer)
    }

    @Test
    fun aPackageThatDoesNotUnzipAnswersTheUnzipError() {
        launch.applet("bad", "Bad")
        // Overwriting app.zip after publishing keeps the applet's store entry but makes unpacking
        // fail.
        launch.store.write("bad/app.zip", "not a zip")
        launch.start(IFinAppletRequest.fromAppId(launch.store.apiServer, "bad"))
        launch.idleUntil(10_000) { launch.answer != null }
        assertEquals(Error.ErrorCodeAppUnZipError.toString(), launch.answer)
        // A failed unzip answers startApplet without any screen being started.
        assertNull(shadowOf(launch.app).nextStartedActivity)
    }

    @Test
    fun loadingPageShowsTheAppletOrItsLaunchError() {
        val activity = launch.open(launch.applet("launch1", "Demo"))
        val page = activity.loadingPage!!
        assertEquals("Demo", page.loadingLayout.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals(View.VISIBLE, page.loadingLayout.visibility)
        assertEquals(View.GONE, page.failureLayout.visibility)
        assertSame(page, FinAppProcessClient.getLoadingPage("launch1"))
        // Once the first page's web view has loaded, the launch ends and the loading page goes.
        val web = activity.appHost.getCurrentPage()!!.webView.getWebView() as android.webkit.WebView
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        // A null parent shows the loading page was removed from the view tree, not just hidden.
        assertNull(page.parent)

        val info = FinAppInfo().apply { appId = "app2"; appTitle = "Other"; finStoreConfig = launch.store.storeConfig() }
        // This opens through the router with an Error and no download, so the screen starts in its
        // failure state; the Error's title and message fill the two failure text views.
        val failed = launch.open(info, Error(13000, "Load failed", "no service")).loadingPage!!
        assertEquals(View.VISIBLE, failed.failureLayout.visibility)
        assertEquals(View.GONE, failed.loadingLayout.visibility)
        assertEquals("Load failed", failed.failureLayout.findViewById<TextView>(R.id.tvLoadingFailedTitle).text)
        assertEquals("no service", failed.failureLayout.findViewById<TextView>(R.id.tvLoadingFailed).text)
    }
}
