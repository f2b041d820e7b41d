/*
 * Starts an applet as a component inside a plain FragmentActivity in single-process mode and
 * follows it from creation to release. The ComponentCallback events arrive as onComponentCreated
 * and then onSuccess. The holder's view carries the same host controller that HostPageManager
 * files under the appId. Destroying the holder removes that registration and takes the view off
 * its parent.
 */
package com.syvonix.lib.applet.main

import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.host.HostPageManager
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import com.syvonix.lib.applet.sdk.component.ComponentHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** An applet embedded as a component in a host app's activity. */
@RunWith(RobolectricTestRunner::class)
class AppletComponentTest {
    private val launch = LaunchFixture()

    @Test
    fun embedsTheAppletAndReleasesIt() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val events = mutableListOf<String>()
        var holder: ComponentHolder? = null
        // A single-process start runs the applet in the host's process.
        val request = IFinAppletRequest.fromAppId(launch.store.apiServer, launch.applet("app1", "Demo")).setProcessMode(IFinAppletRequest.ProcessMode.SINGLE)
        FinAppClient.appletApiManager.startComponent(activity, request, object : ComponentCallback {
            override fun onSuccess(result: String) { events += "started $result" }
            override fun onContentLoaded() { events += "loaded" }
            override fun onError(code: Int, error: String?) { events += "error $code" }
            override fun onComponentCreated(componentHolder: ComponentHolder) { holder = componentHolder; events += "created" }
        })
        // The first two events need the package fetched and unpacked from the store, hence the
        // longer wait; onContentLoaded is not expected until the web view reports progress.
        launch.idleUntil(10_000) { events.size >= 2 }
        assertEquals(listOf("created", "started app1"), events)
        val controller = HostPageManager.findController("app1")!!
        assertSame(controller, holder!!.view.findViewById<Host.HostHolder>(R.id.hostContainer).host)
        assertEquals("pages/index/index", controller.getCurrentPage()?.pagePath)
        // The package's service script sets started to the appId, so getting it back shows the
        // service ran.
        assertEquals("app1", launch.evaluate(controller, "started"))
        // Once its first page's web view has loaded, the host app hears that the content is there.
        val web = controller.getCurrentPage()!!.webView.getWebView() as android.webkit.WebView
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        assertEquals("loaded", events.last())
        // Single-process mode leaves this JVM as the host process.
        assertEquals(false, FinAppEnv.isAppletProcess)

        // Release goes through the holder alone; nothing else is called before the checks below.
        holder!!.destroy()
        assertNull(HostPageManager.findController("app1"))
        assertNull(holder!!.view.parent)
    }
}
