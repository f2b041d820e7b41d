/*
 * Tests the API manager that the applet process hands its host for the applet it runs. Before any
 * applet runs, calls fail and there is no current id. Once an AppHost is created, finfile paths
 * map into that applet's usr and temp directories, and paths that escape or use another scheme
 * give null. callInMainProcess crosses to the main process's AIDL service, bound inside the test,
 * and reaches the host's AppletProcessCallHandler. The answer helper polls because those replies
 * arrive through the looper or other threads.
 */
package com.syvonix.lib.applet.client

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The API manager that the applet process hands its host app, for the applet running there. */
@RunWith(RobolectricTestRunner::class)
class FinAppProcessClientTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Records the outcome as text: "ok result" on success, or "error code message" on error.
     */
    private class Answer<T> : FinCallback<T> {
        var value: String? = null
        override fun onSuccess(result: T?) { value = "ok $result" }
        override fun onError(code: Int, error: String?) { value = "error $code $error" }
    }

    /**
     * Polls for up to 5000 ms, idling the main looper and sleeping 5 ms each time. It returns null
     * if no answer came in time.
     */
    private fun <T> answer(call: (FinCallback<T>) -> Unit): String? = Answer<T>().also {
        call(it)
        val end = System.currentTimeMillis() + 5_000
        while (it.value == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
    }.value

    @Test
    fun servesTheRunningAppletAndCallsIntoTheMainProcess() {
        val manager = FinAppProcessClient.getAppletProcessApiManager("proc1")
        // With no applet running, capturing a picture fails with 13031 and there is no current
        // applet id.
        assertTrue(answer<Bitmap?> { manager.captureAppletPicture("proc1", false, it) }!!.startsWith("error 13031 "))
        assertNull(manager.currentAppletId)

        FinAppEnv.setup(FinAppConfig.Builder().build(), true)
        val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java).get()
        val info = FinAppInfo().apply {
            appId = "proc1"
            frameworkVersion = "2.0"
            finStoreConfig = FinStoreConfig("key", "secret", "http://localhost:8080", "", "/api/v1/mop/", "", "MD5")
        }
        // onCreate on the AppHost makes proc1 this process's current applet.
        activity.appHost = AppHost(activity, info, false, true, null, null).apply { onCreate() }
        assertEquals("proc1", manager.currentAppletId)
        val usr = manager.getFinFileAbsolutePath("finfile://usr/a/b.txt")!!
        assertTrue(usr, usr.endsWith("/proc1/usr/a/b.txt"))
        assertEquals(usr.replace("/usr/a/b.txt", "/temp/tmp_1.png"), manager.getFinFileAbsolutePath("finfile://tmp_1.png"))
        // A path that climbs out with "..", or one with a non-finfile scheme, gives null.
        assertNull(manager.getFinFileAbsolutePath("finfile://usr/../other/a.txt"))
        assertNull(manager.getFinFileAbsolutePath("file:///sdcard/a.txt"))

        // "sum" adds the comma-separated numbers, so "1,2" gives "3". Any other name gets error
        // 404 "no name".
        FinAppClient.appletApiManager.setAppletProcessCallHandler(object : IAppletApiManager.AppletProcessCallHandler {
            override fun onAppletProcessCall(name: String, params: String?, callback: FinCallback<String>) =
                if (name == "sum") callback.onSuccess(params!!.split(',').sumOf { it.toInt() }.toString())
                else callback.onError(404, "no $name")
        })
        val binder = Robolectric.setupService(FinAppAIDLService::class.java).onBind(null)
        // Binding the main-process AIDL action resolves to the service's binder in this process,
        // so callInMainProcess reaches the handler above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("${app.packageName}.action.APP_AIDL_SERVER").setPackage(app.packageName),
            ComponentName(app, FinAppAIDLService::class.java), binder
        )
        assertEquals("ok 3", answer<String> { manager.callInMainProcess("sum", "1,2", it) })
        assertEquals("error 404 no other", answer<String> { manager.callInMainProcess("other", null, it) })
    }
}
