/*
 * Tests the main process's AIDL service against the host hooks set on FinAppClient. Calls go
 * through an in-process binder, and Result turns each callback into a string the test waits for.
 * The open-type handler takes precedence over the applet handler, user info and menu items come
 * from the host, and lifecycle calls update ProcessRegistry and reach the host's lifecycle
 * callback. The tool manager's console logs and events go to the running applet over AIDL, or are
 * recorded to the event log. checkLicenseConfig refuses an api server the stores don't list. The
 * handlers and the registry are static, so reset restores them after each test.
 */
package com.syvonix.lib.applet.ipc

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Process
import org.robolectric.RuntimeEnvironment
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppManager
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.data.store.AppletStore
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IAppletOpenTypeHandler
import com.syvonix.lib.applet.sdk.api.IAppletToolManager
import com.syvonix.lib.applet.sdk.api.IUserInfoHandler
import com.syvonix.lib.applet.sdk.impl.DefaultAppletHandler
import com.syvonix.xlog.XLogLevel
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * The main process's AIDL service and the host hooks it calls, the tool
 * manager's console log and reported events (over AIDL or recorded here), and the licence config gate.
 */
@RunWith(RobolectricTestRunner::class)
class AppletIpcStubTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The service is set up and bound inside the test process. asInterface on that local binder
     * gives the server whose calls the tests make.
     */
    private val binder = Robolectric.setupService(FinAppAIDLService::class.java).onBind(null)
    private val server = IFinAppAidlServer.Stub.asInterface(binder)

    /** An AIDL result as "success:…", "error:code" or "cancel". */
    private class Result : AppletCallback.Stub() {
        // Completes once with the first answer. get waits up to 5 seconds and throws if none came.
        val value = CompletableFuture<String>()
        override fun onSuccess(result: String?) { value.complete("success:$result") }
        override fun onError(code: Int, error: String?) { value.complete("error:$code") }
        override fun onCancel() { value.complete("cancel") }
        fun get(): String = value.get(5, TimeUnit.SECONDS)
    }

    /**
     * FinAppClient's handlers and ProcessRegistry are shared by all tests, so each test's changes
     * are undone here.
     */
    @After
    fun reset() {
        FinAppClient.appletOpenTypeHandler = null
        FinAppClient.userInfoHandler = null
        FinAppClient.appletHandler = DefaultAppletHandler()
        ProcessRegistry.clear()
    }

    @Test
    fun openTypeHandlerTakesPrecedenceOverAppletHandler() {
        // Each hook answers differently so each mapping can be told apart: success, cancel,
        // failure, and boolean returns.
        FinAppClient.appletOpenTypeHandler = object : IAppletOpenTypeHandler {
            override fun getPhoneNumber(callback: IAppletHandler.IAppletCallback) = callback.onSuccess(JSONObject("{\"phone\":\"1\"}"))
            override fun chooseAvatar(callback: IAppletHandler.IAppletCallback) = callback.onCancel()
            override fun contact(json: JSONObject) = json.has("id")
            override fun launchApp(appParameter: String?) = false
            override fun feedback(bundle: Bundle) = bundle.isEmpty
            override fun shareAppMessage(appInfo: String?, bitmap: Bitmap?, callback: IAppletHandler.IAppletCallback) =
                callback.onFailure()
        }
        assertEquals("success:{\"phone\":\"1\"}", Result().also { server.getPhoneNumber(it) }.get())
        assertEquals("cancel", Result().also { server.chooseAvatar(it) }.get())
        // onFailure from the host reaches the AIDL caller as error code -1.
        assertEquals("error:-1", Result().also { server.shareAppMessage("{}", null, it) }.get())
        assertTrue(server.contact("{\"id\":1}"))
        // feedback is passed null, yet the handler's non-null bundle is empty, so the server hands
        // the host an empty Bundle.
        assertTrue(server.feedback(null))
        FinAppClient.appletOpenTypeHandler = null
        // Once the open-type handler is cleared, the DefaultAppletHandler answers getPhoneNumber
        // with {}.
        assertEquals("success:{}", Result().also { server.getPhoneNumber(it) }.get())
    }

    @Test
    fun userInfoAndMenuItemsComeFromTheHost() {
        FinAppClient.userInfoHandler = object : IUserInfoHandler {
            override fun getUserInfo(callback: IAppletHandler.IAppletCallback) = callback.onSuccess(JSONObject("{\"name\":\"ann\"}"))
        }
        assertEquals("success:{\"name\":\"ann\"}", Result().also { server.getUserInfo(it) }.get())
        FinAppClient.userInfoHandler = object : IUserInfoHandler {
            override fun getUserInfo(callback: IAppletHandler.IAppletCallback) = callback.onSuccess(null)
        }
        // A user-info handler that succeeds with null is answered as error -1.
        assertEquals("error:-1", Result().also { server.getUserInfo(it) }.get())
        FinAppClient.appletHandler = object : DefaultAppletHandler() {
            // The menu items reach the caller as a JSON array carrying each item's text, such as
            // "Share app1".
            override fun getRegisteredMoreMenuItems(appId: String) = listOf(MoreMenuItem("share", 0, "Share $appId"))
        }
        val items = Result().also { server.getRegisteredMoreMenuItems("app1", it) }.get()
        assertTrue(items, items.startsWith("success:[") && items.contains("Share app1"))
    }

    @Test
    fun lifecycleCallsReachTheRegistryAndTheHost() {
        val events = mutableListOf<String>()
        FinAppClient.appletApiManager.setAppletLifecycleCallback(object : com.syvonix.lib.applet.sdk.impl.DefaultAppletLifecycleCallback() {
            override fun onCreate(appId: String) { events += "create $appId" }
            override fun onInitComplete(appId: String) { events += "init $appId" }
        })
        val process = process("app1")
        // onProcessCreated registers the process and calls the host's onCreate, and onInitComplete
        // calls onInitComplete, in that order.
        server.onProcessCreated(process)
        server.onInitComplete("app1")
        assertEquals(listOf("create app1", "init app1"), events)
        assertEquals(process, ProcessRegistry.findProcess("app1"))
        // updateAppletId re-keys the registered process, so it is found as app2 afterwards.
        server.updateAppletId("app1", "app2")
        assertEquals("app2", ProcessRegistry.findProcess("app2")?.appId)
        // onProcessDestroyed removes the entry, so app2 is no longer found.
        server.onProcessDestroyed(ProcessRegistry.findProcess("app2")!!)
        assertEquals(null, ProcessRegistry.findProcess("app2"))
    }

    @Test
    fun consoleLogAndEventsGoToTheRunningApplet() {
        val tools = FinAppClient.appletToolManager
        val store = FinStoreConfig("key", "secret", "http://localhost:8080", "", "/api/v1/mop/", "", "MD5")
        // init is passed no callback. The test goes on without knowing whether it succeeded.
        FinAppClient.init(app, FinAppConfig.Builder().setFinStoreConfigs(listOf(store)).build(), null)
        val logs = File(app.cacheDir, "events")
        FinAppClient.updateLogConfig(app, true, false, XLogLevel.LEVEL_DEBUG, logs, -1)
        // Before the applet is stored, reportEvent returns false.
        assertFalse(tools.reportEvent("app1", "tap", JSONObject()))
        // The stored applet's sequence 3 is what the recorded event carries.
        AppletStore(app).saveApplet(gSon.fromJson("{\"id\":\"app1\",\"version\":\"1.0\",\"sequence\":3,\"apiUrl\":\"${store.apiServer}\"}", FinApplet::class.java))
        assertTrue(tools.reportEvent("app1", "tap", JSONObject("{\"x\":1}")))
        // The last log line's text after "EventRecorder: " is the event record as JSON.
        val recorded = JSONObject(logs.listFiles()!!.single().readLines().last().substringAfter("EventRecorder: "))
        // The record is a "custom" event for app1 with sequence 3, and its data gains the
        // eventName.
        assertEquals("custom app1 3 {\"x\":1,\"eventName\":\"tap\"}",
            "${recorded["event"]} ${recorded["appId"]} ${recorded["sequence"]} ${recorded["data"]}")
        val missing = CompletableFuture<Int>()
        // No process runs "nobody", so the console log is refused with 13022.
        tools.addConsoleLog("hi", IAppletToolManager.LogLevel.WARN, "nobody", object : FinSimpleCallback<String?>() {
            override fun onSuccess(result: String?) {}
            override fun onError(code: Int, error: String?) { missing.complete(code) }
        })
        assertEquals(13022, missing.get(1, TimeUnit.SECONDS))

        val scripts = mutableListOf<String>()
        // Stands in for the applet process running app1. It keeps the scripts and events it
        // receives and answers scripts with "done".
        server.registerListener(object : FinAppCallbackAdapter("app1") {
            override fun executeJavaScript(p: FinAppProcess, script: String, callback: AppletCallback) {
                scripts += script
                callback.onSuccess("done")
            }

            override fun reportEvent(p: FinAppProcess, event: String, params: String) { scripts += "$event $params" }
        })
        // Resolves the service's bind intent to the in-process binder. Idling after
        // FinAppAIDLRouter.init lets the connection arrive before the calls are made.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, FinAppAIDLService::class.java).setPackage(app.packageName)
                .setAction("${app.packageName}.action.APP_AIDL_SERVER"),
            ComponentName(app, FinAppAIDLService::class.java), binder
        )
        FinAppAIDLRouter.init(app)
        ShadowLooper.idleMainLooper()
        // A registered process makes app1 a running applet, so the log and the event are sent to
        // it.
        ProcessRegistry.register(process("app1"))
        val answer = CompletableFuture<String?>()
        tools.addConsoleLog("say \"hi\"", IAppletToolManager.LogLevel.WARN, "app1", object : FinSimpleCallback<String?>() {
            override fun onSuccess(result: String?) { answer.complete(result) }
            override fun onError(code: Int, error: String?) { answer.complete("error $code") }
        })
        assertTrue(tools.reportEvent("app1", "tap", JSONObject()))
        ShadowLooper.idleMainLooper()
        // The console log arrives as a javascript: console.warn call tagged "[FromSDK]" with its
        // quotes escaped. The event arrives as its name plus params holding eventName.
        assertEquals(listOf("javascript:console.warn(\"[FromSDK]\",\"say \\\"hi\\\"\")", "tap {\"eventName\":\"tap\"}"), scripts)
        assertEquals("done", answer.get(1, TimeUnit.SECONDS))
    }

    @Test
    fun licenceConfigGate() {
        val store = FinStoreConfig("key", "secret", "http://localhost:8080", "", "/api/v1/mop/", "", "MD5")
        val manager = FinAppManager(app, FinAppConfig.Builder().setFinStoreConfigs(listOf(store)).build())
        // An api server that no store lists is refused with ErrorCodeApiServerLimit.
        assertEquals("error:${Error.ErrorCodeApiServerLimit}",
            Result().also { manager.checkLicenseConfig("http://elsewhere", true, it) }.get())
        // A key that asks for no licence config leaves the store open.
        assertEquals("success:null", Result().also { manager.checkLicenseConfig(store.apiServer, true, it) }.get())
    }

    /**
     * A registry entry for this process's pid running appId. The tests use only the pid and the
     * appId.
     */
    private fun process(appId: String) = FinAppProcess(
        Process.myPid(), 1, "com.syvonix.lib.applet.main.FinAppHomeActivity\$AppHome0", null, appId,
        "release", "1.0", "md5", "store", "1.0", false, false, null, false, 0L
    )

    /** The applet process's side, answering for [appId] in this process. */
    private abstract class FinAppCallbackAdapter(private val appId: String) : FinAppCallback.Stub() {
        override fun getProcessId() = Process.myPid()
        override fun getAppId() = appId
        override fun getAppInfo() = ""
        // Reports as running only for the appId it was built with.
        override fun isAppletRunning(appId: String) = appId == this.appId
        override fun killDuplicateApplet(p: FinAppProcess) {}
        override fun killAppletProcess() {}
        override fun getPerformanceList(callback: AppletCallback) {}
        override fun syncProcess() {}
        override fun updateUserInfo(userId: String, channel: String, phone: String, memberUserId: String) {}
        override fun moveTaskToFront(p: FinAppProcess, backAppId: String, data: String) {}
        override fun closeApplet(p: FinAppProcess) {}
        override fun reportEvent(p: FinAppProcess, event: String, params: String) {}
        override fun tracePerformance(event: String, params: String) {}
        override fun callInAppletProcess(p: FinAppProcess, name: String, params: String, callback: AppletCallback) {}
        override fun getCurrentWebViewUrl(p: FinAppProcess, callback: AppletCallback) {}
        override fun sendToServiceJsBridge(p: FinAppProcess, event: String, params: String, viewId: Int, callback: AppletCallback) {}
        override fun sendToWebJsBridge(p: FinAppProcess, event: String, params: String, viewId: Int, callback: AppletCallback) {}
        override fun capturePicture(p: FinAppProcess, wholePage: Boolean, callback: CaptureCallback) {}
    }
}
