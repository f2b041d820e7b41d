/*
 * Builds FinAppHomeActivity.MainHome0 straight from an intent in single-process mode, so page
 * tests get a ready page stack without a store launch. The info and config travel as gSon JSON
 * extras. Each page's bridge is replaced by a recorder that appends every script to pageEvents and
 * never calls the value callback.
 */
package com.syvonix.lib.applet.media.video

import android.content.Intent
import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.Page
import com.syvonix.lib.applet.service.JSBridgeSender
import org.robolectric.Robolectric

/** An applet opened in its screen as the SDK opens it, with its page stack; what its pages hear is kept. */
class AppletPages(appId: String = "app") {
    val activity: FinAppHomeActivity
    val pageEvents = mutableListOf<String>()
    private val recorder = object : JSBridgeSender {
        override fun executeJavaScript(script: String, valueCallback: ValueCallback<String>?) { pageEvents += script }
    }

    init {
        val info = FinAppInfo().apply {
            this.appId = appId
            finStoreConfig = FinStoreConfig("k", "s", "http://localhost:8080", "", "api/v1/mop", "", "SHA")
        }
        val intent = Intent().putExtra("finAppInfo", gSon.toJson(info))
            .putExtra("finAppConfig", gSon.toJson(FinAppConfig.Builder().build())).putExtra("isSingleProcess", true)
        activity = Robolectric.buildActivity(FinAppHomeActivity.MainHome0::class.java, intent).setup().get()
        host.getCurrentPage()!!.pageBridge = recorder
    }

    /**
     * This getter has no backing field, so init can use it before this declaration. host and page
     * always follow the current stack.
     */
    val host: AppHost get() = activity.appHost

    val page: Page get() = host.getCurrentPage()!!

    /**
     * Pages opened here get the recorder too; pages opened by other means keep their own bridge.
     */
    fun open(path: String): Page = host.getPageManager()!!.openPage(path).also { it.pageBridge = recorder }
}
