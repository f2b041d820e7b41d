/*
 * Runs a full launch whose store serves a framework service.js and an applet service script, then
 * checks the live AppService. The applet's timer request must fire, the showModal it triggers must
 * show a dialog, and tapping the dialog's right button must return the result to the script.
 * framework defines a ServiceJSBridge that keeps the timer's callback id and the reply. appService
 * asks for a 10 ms timeout. waitFor and evaluate poll the main looper because script results
 * arrive asynchronously.
 */
package com.syvonix.lib.applet.service

import android.webkit.ValueCallback
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.LaunchFixture
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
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

    /**
     * Polls for up to 10 seconds, draining the main looper and sleeping 5 ms between tries,
     * returns the first non-null value and otherwise fails naming what.
     */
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
        // The script's result arrives through the callback, so wait until it has been set.
        service.executeJavaScript(script, ValueCallback { result.set(it) })
        return waitFor(script) { result.get() }
    }

    @Test
    fun serviceLoadsRunsItsTimerAndGetsTheReplyOfANativeApi() {
        // The store serves this framework and the applet's package; the launch unpacks and runs them.
        val launch = LaunchFixture()
        // The framework package is a zip holding service.js, which the launch unpacks and runs.
        launch.store.zip("framework/framework.zip", "script/service.js" to framework)
        launch.store.applet("v8app", "V8", 1, appService)
        val activity = launch.open("v8app")

        // The launch started the applet's service.
        val service = activity.appHost.serviceBridge as AppService

        // fired starts at 0, so any other value means the timer event arrived; it must carry
        // callback id 7.
        assertEquals("7", waitFor("timer") { evaluate(service, "String(fired)").takeIf { it != "0" } })
        val modal = waitFor("modal") { ShadowDialog.getLatestDialog() }
        modal.findViewById<TextView>(R.id.dlg_right_btn).performClick()
        // The reply joins the showModal call's id 3, its errMsg and confirm, which is true after
        // the right button.
        assertEquals("3 showModal:ok true", waitFor("reply") { evaluate(service, "reply").takeIf { it.isNotEmpty() } })
    }
}
