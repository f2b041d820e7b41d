package com.syvonix.lib.applet.service

import android.content.ComponentName
import android.content.Intent
import android.webkit.ValueCallback
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.remote.ExtensionWebApiService
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.StorageUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class AppServiceTest {

    /** The framework: a bridge whose timer event calls showModal and keeps the reply. */
    private val framework = """
        var fired = 0, reply = '';
        var ServiceJSBridge = {
            subscribeHandler: function (event, data) {
                if (event === 'onSetTimeout') {
                    fired = data.callbackId;
                    FinChatJSCore.invokeHandler('showModal', JSON.stringify({title: 'T', content: 'C'}), 3);
                }
            },
            invokeCallbackHandler: function (id, result) { reply = id + ' ' + result.errMsg + ' ' + result.confirm; }
        };
    """

    /** The applet's own service code: asks for a 10 ms timeout. */
    private val appService = """
        FinChatJSCore.publishHandler('custom_event_setTimeout', JSON.stringify({timeoutID: 1, callbackId: 7, delay: 10}), '[]');
    """

    private fun <T> waitFor(what: String, value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            value()?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("no $what")
    }

    private fun evaluate(service: AppService, script: String): String {
        val result = AtomicReference<String>()
        service.executeJavaScript(script, ValueCallback { result.set(it) })
        return waitFor(script) { result.get() }
    }

    @Test
    fun serviceLoadsRunsItsTimerAndGetsTheReplyOfANativeApi() {
        val app = RuntimeEnvironment.getApplication()
        val store = FinStoreConfig("k", "s", "http://localhost:8080", "", "api/v1/mop", "", "SHA")
        val info = FinAppInfo().apply {
            appId = "v8app"; appType = "release"; appVersion = "1.0.0"; md5 = "m1"; frameworkVersion = "2.0.0"; finStoreConfig = store
            packages = listOf(Package(null, null, "main.zip", null, null, false, "main", listOf("pages/index"), "/"))
        }
        val intent = Intent(app, FinAppHomeActivity.AppHome0::class.java)
            .putExtra("finAppInfo", gSon.toJson(info))
            .putExtra("finAppConfig", gSon.toJson(FinAppConfig.Builder().build()))
        // The files go where the applet's process will look (an earlier test may have left another setup).
        FinAppEnv.setup(intent)
        StorageUtil.getServiceJsFile(app, store.storeName, info.frameworkVersion).apply { parentFile!!.mkdirs() }.writeText(framework)
        File(StorageUtil.getAppDirFileByInfo(app, info), "appservice.app.js").apply { parentFile!!.mkdirs() }.writeText(appService)
        // Android binds the applet's API manager to the main process's API service.
        val binder = Robolectric.buildService(ExtensionWebApiService::class.java).create().get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, ExtensionWebApiService::class.java),
            ComponentName(app, ExtensionWebApiService::class.java), binder)
        val activity = Robolectric.buildActivity(FinAppHomeActivity.AppHome0::class.java, intent).setup().get()

        // The launch started the applet's service.
        val service = activity.appHost.serviceBridge as AppService

        assertEquals("7", waitFor("timer") { evaluate(service, "String(fired)").takeIf { it != "0" } })
        val modal = waitFor("modal") { ShadowDialog.getLatestDialog() }
        modal.findViewById<TextView>(R.id.dlg_right_btn).performClick()
        assertEquals("3 showModal:ok true", waitFor("reply") { evaluate(service, "reply").takeIf { it.isNotEmpty() } })
    }
}
