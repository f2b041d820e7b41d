/*
 * Runs the applet SDK's start path in Robolectric with HostApplication as the app, so init runs in
 * its onCreate before the test body. The test then asks startApplet for "demo" and uses
 * LaunchFixture to carry the launch on to an open activity. It prints what happens at each stage:
 * the unpacked files, the first page, the process registry, the script's result, the page HTML and
 * the final answer. Nothing is asserted; the outcome is read from the printed lines.
 */
package com.syvonix.lib.applet

import android.app.Application
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import android.widget.TextView
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.ProcessRegistry
import com.syvonix.lib.applet.main.LaunchFixture
import com.syvonix.lib.applet.modules.store.StoreFixture
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Does the host app's part: its Application starts the applet SDK with a config for one store (the
 * store stand-in on loopback, which serves an applet as a zip) and prints what init answers. No
 * SDK key that this build can read exists, so init answers 10000, and startApplet answers 11012.
 * The try of the launch then goes on behind the gate: the start downloads the applet, unpacks it,
 * runs its service script and loads its first page in FinAppHomeActivity.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = AppletSdkStart.HostApplication::class)
class AppletSdkStart {

    companion object {
        /**
         * The store lives in the companion, so HostApplication.onCreate and the test share one
         * server. It serves applet "demo" at version 1, whose service script sets the global
         * started.
         */
        val store = StoreFixture().apply { applet("demo", "Demo applet", 1, "var started = 'demo service script ran';") }
    }

    class HostApplication : Application() {
        override fun onCreate() {
            super.onCreate()
            // The single store config uses the store's key, secret and apiServer.
            val config = FinStoreConfig(StoreFixture.KEY, StoreFixture.SECRET, store.apiServer, "", "/api/v1/mop/", "", "SM")
            println("FinAppClient.init for ${config.apiServer} (package $packageName)")
            // Both init callbacks only print, so the init code and message show up in the output.
            FinAppClient.init(this, FinAppConfig.Builder().setFinStoreConfigs(listOf(config)).build(), object : FinCallback<Any> {
                override fun onSuccess(result: Any?) = println("init success: $result")

                override fun onError(code: Int, error: String?) = println("init error $code: $error")
            })
        }
    }

    @Test
    fun start() {
        println("isInitSuccess=${FinAppClient.isInitSuccess()}")
        // initHere is false because HostApplication already ran init.
        val launch = LaunchFixture(initHere = false, store = store)
        // The callback only prints; the launch's answer is read later from launch.answer.
        FinAppClient.appletApiManager.startApplet(launch.app, IFinAppletRequest.fromAppId("demo"), object : FinCallback<String> {
            override fun onSuccess(result: String?) = println("startApplet success: $result")

            override fun onError(code: Int, error: String?) = println("startApplet error $code: $error")
        })
        println("behind the gate: startApplet for the store's applet \"demo\"")
        // open returns the activity the launch opened for applet "demo".
        val activity = launch.open("demo")
        val host = activity.appHost
        val title = activity.loadingPage?.loadingLayout?.findViewById<TextView>(R.id.tvTitle)?.text
        // The unpacked package folder is listed sorted so the output is stable; a missing folder
        // prints null.
        println("downloaded and unpacked: ${java.io.File(host.appConfig.getMiniAppSourcePathWithoutSeparator(launch.app)).list()?.sorted()}")
        println("opened ${activity.javaClass.name} for ${host.appId}: loading page shows \"$title\", first page ${host.getCurrentPage()?.pagePath}")
        println("the main process knows its process: ${ProcessRegistry.findProcess("demo")?.activityName}, current applet ${FinAppClient.appletApiManager.getCurrentAppletId()}")
        // Reads the global started that the service script set on the engine.
        println("its service on the engine ran the package's script: started = ${launch.evaluate(host, "started")}")
        val web = host.getCurrentPage()!!.webView.getWebView() as android.webkit.WebView
        // The page loads asynchronously; this waits until the web view has received
        // loadDataWithBaseURL.
        launch.idleUntil { shadowOf(web).lastLoadDataWithBaseURL != null }
        // Prints only the part between the body tags of the loaded HTML.
        println("its first page loaded the package's view frame: ${shadowOf(web).lastLoadDataWithBaseURL?.data?.substringAfter("<body>")?.substringBefore("</body>")}")
        // Reporting 100% progress finishes the page load, and only then does the launch answer
        // arrive.
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        launch.idleUntil { launch.answer != null }
        // A loading page with no parent has been removed from the screen.
        println("the page loaded, the launch ended: startApplet answered ${launch.answer}, loading page shown: ${activity.loadingPage?.parent != null}")
    }
}
