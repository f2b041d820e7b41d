package com.syvonix.lib.applet

import android.app.Application
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import android.widget.TextView
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.ProcessRegistry
import com.syvonix.lib.applet.main.LaunchFixture
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Does the host app's part: its Application starts the applet SDK with a config for one store and
 * prints what init answers. No SDK key that this build can read exists, so init answers 10000, and
 * startApplet answers 11012. The try of the launch then goes on behind the gate: an applet package
 * made here opens at the router in FinAppHomeActivity.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = AppletSdkStart.HostApplication::class)
class AppletSdkStart {

    class HostApplication : Application() {
        override fun onCreate() {
            super.onCreate()
            val store = FinStoreConfig(
                System.getProperty("applet.sdkKey", "host-sdk-key"), "host-secret",
                System.getProperty("applet.apiServer", "http://localhost:8080"), "", "/api/v1/mop/", "", "SM"
            )
            val config = FinAppConfig.Builder().setFinStoreConfigs(listOf(store)).build()
            println("FinAppClient.init for ${store.apiServer} (package $packageName)")
            FinAppClient.init(this, config, object : FinCallback<Any> {
                override fun onSuccess(result: Any?) = println("init success: $result")

                override fun onError(code: Int, error: String?) = println("init error $code: $error")
            })
        }
    }

    @Test
    fun start() {
        println("isInitSuccess=${FinAppClient.isInitSuccess()}")
        val launch = LaunchFixture(initHere = false)
        FinAppClient.appletApiManager.startApplet(launch.app, IFinAppletRequest.fromAppId("demo"), object : FinCallback<String> {
            override fun onSuccess(result: String?) = println("startApplet success: $result")

            override fun onError(code: Int, error: String?) = println("startApplet error $code: $error")
        })
        println("behind the gate: the router opens the applet package made here")
        val activity = launch.open(launch.applet("demo", "Demo applet"))
        val host = activity.appHost
        val title = activity.loadingPage?.loadingLayout?.findViewById<TextView>(R.id.tvTitle)?.text
        println("opened ${activity.javaClass.name} for ${host.appId}: loading page shows \"$title\", first page ${host.getCurrentPage()?.pagePath}")
        println("the main process knows its process: ${ProcessRegistry.findProcess("demo")?.activityName}, current applet ${FinAppClient.appletApiManager.getCurrentAppletId()}")
        println("its service on the engine ran the package's script: started = ${launch.evaluate(host, "started")}")
    }
}
