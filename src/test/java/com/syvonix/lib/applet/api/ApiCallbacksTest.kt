/*
 * Checks two ways applet APIs pass results to an ICallback. An ApiDispatcher routes by event name
 * to a JsonApi, and an ActivityApi keeps callbacks bound to its activity's life. Answers records
 * every callback as one string, so a test asserts exactly which answers arrived and in what order.
 */
package com.syvonix.lib.applet.api

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.handler.ApiDispatcher
import com.syvonix.lib.applet.interfaces.handler.ApiHandler
import com.syvonix.lib.applet.interfaces.handler.JsonApi
import com.syvonix.lib.applet.model.Event
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Records what an API answered. */
class Answers : ICallback {
    /**
     * One entry per callback in call order; the no-argument variants log without a result, so the
     * two forms can be told apart.
     */
    val log = mutableListOf<String>()
    override fun onSuccess(result: JSONObject?) { log += "ok $result" }
    override fun onFail() { log += "fail" }
    override fun onFail(result: JSONObject?) { log += "fail $result" }
    override fun onCancel() { log += "cancel" }
    override fun onCancel(result: JSONObject?) { log += "cancel $result" }
    /**
     * Every recorded call reports the same fixed Event.
     */
    override fun getEvent(): Event = Event("app", "api", "{}", "1")
    override fun startActivity(intent: Intent?) { log += "start ${intent?.action}" }
    override fun startActivityForResult(intent: Intent?, requestCode: Int) {}
}

@RunWith(RobolectricTestRunner::class)
class ApiCallbacksTest {

    private val echo = object : ApiDispatcher {
        override fun getApis(): Map<String, ApiHandler> = mapOf("echo" to object : JsonApi() {
            // The sync answer is the "sync" parameter. optString gives "" when it is absent, and
            // ifEmpty turns that into null.
            override fun invokeSync(event: String, params: JSONObject) = params.optString("sync").ifEmpty { null }
            override fun invokeAsync(event: String, params: JSONObject, callback: ICallback) =
                callback.onSuccess(JSONObject().put("said", params.getString("say")))
        })
    }

    @Test
    fun dispatcherParsesParamsAndRefusesUnknownEvents() {
        val answers = Answers()
        // invoke with a JSONObject reaches invokeAsync, which answers at once with {"said":"hi"}.
        echo.invoke("echo", JSONObject("{\"say\":\"hi\"}"), answers)
        assertEquals(listOf("ok {\"said\":\"hi\"}"), answers.log)
        // invokeSync with a string parses it as JSON before routing.
        assertEquals("now", echo.invokeSync("echo", "{\"sync\":\"now\"}"))
        // An unknown event gives null from invokeSync but throws ApiNotSupportedException from
        // invokeAsync. invokeAsyncJson is unsupported on a JsonApi.
        assertNull(echo.invokeSync("other", "{}"))
        assertThrows(ApiDispatcher.ApiNotSupportedException::class.java) { echo.invokeAsync("other", "{}", answers) }
        assertThrows(UnsupportedOperationException::class.java) { echo.invokeAsyncJson("echo", JSONObject(), answers) }
    }

    @Test
    fun activityApiAnswersOnceAndCancelsWhenItsActivityGoes() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val pending = mutableListOf<ActivityApi.ActivityCallback>()
        // Keeps each callback in pending instead of answering, so the test decides when and how
        // each call is answered.
        val api = object : ActivityApi(controller.get()) {
            override fun apis() = arrayOf("wait")
            override fun handleAsync(event: String?, param: JSONObject?, callback: ActivityApi.ActivityCallback) {
                pending += callback
            }
        }
        val first = Answers()
        val second = Answers()
        api.invoke("wait", JSONObject(), first)
        api.invoke("wait", JSONObject(), second)
        pending[0].onSuccess(null)
        // A second answer on the same callback is dropped, so first logs only "ok null".
        pending[0].onFail()
        // Without a callback, invoke returns null for this API.
        assertNull(api.invoke("wait", JSONObject()))
        // An ActivityCallback refuses startActivityForResult.
        assertThrows(UnsupportedOperationException::class.java) { pending[1].startActivityForResult(Intent(), 1) }

        // Destroying the activity cancels the still-pending second callback with the no-argument
        // cancel; the first keeps its single answer.
        controller.pause().stop().destroy()
        assertEquals(listOf("ok null"), first.log)
        assertEquals(listOf("cancel"), second.log)
    }
}
