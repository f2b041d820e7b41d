package com.syvonix.lib.applet

import android.app.Application
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Does the host app's part: its Application starts the applet SDK with a config for one store and
 * prints what init answers. No SDK key that this build can read exists, so init answers 10000.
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
    }
}
