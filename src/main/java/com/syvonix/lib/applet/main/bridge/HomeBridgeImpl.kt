/*
 * The activity drives onResume and onPause, which set whether the bridge is ready; scripts go
 * through the AppHost's serviceBridge, and page and service events go out by sendToServiceJSBridge
 * as JSON text.
 */
package com.syvonix.lib.applet.main.bridge

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import org.json.JSONObject
import java.io.File

/**
 * The bridge between a mini-game and its service: scripts and events go to the service running on
 * the host; the container holds the game's controls above the game view.
 */
class HomeBridgeImpl(
    activity: FinAppHomeActivity,
    private val appHost: AppHost,
    private val apisManager: ApisManager
) : BaseHomeBridge(activity) {

    override val container: ViewGroup = FrameLayout(activity)

    /**
     * Volatile so that a read on any thread sees the latest onResume or onPause.
     */
    @Volatile
    private var resumed = false

    override fun executeJavaScript(script: String, valueCallback: ValueCallback<String>?) {
        val service = appHost.serviceBridge
        if (service == null) {
            // No service yet: the callback gets null at once rather than never being called.
            valueCallback?.onReceiveValue(null)
            return
        }
        service.executeJavaScript(script, valueCallback)
    }

    /** Draws the whole screen when isTab is set, else the game view alone. */
    override fun captureBitmap(isTab: Boolean, callback: (Bitmap) -> Unit) {
        val view: View = if (isTab) activity.window.decorView else appHost.getGameViewLayout()
        // createBitmap rejects a zero size, so a view not yet laid out gives a blank 1x1 bitmap.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        callback(bitmap)
    }

    override fun onPause() {
        resumed = false
    }

    override fun onResume() {
        resumed = true
    }

    override fun isReady(): Boolean = resumed

    override fun notifyPageEvent(pageId: Int, event: String, value: Int, viewId: Int, versionId: Int) {
        // For pageId 3, value 1, viewId 7 and versionId 2 the params are
        // {"pageId":3,"value":1,"viewId":7,"versionId":2}.
        val params = JSONObject().put("pageId", pageId).put("value", value).put("viewId", viewId).put("versionId", versionId)
        sendToServiceJSBridge(event, params.toString(), pageId)
    }

    override fun notifyServiceEvent(versionId: Int, event: String, params: String) {
        sendToServiceJSBridge(event, params, versionId)
    }

    /** Runs the script file in the game's service. */
    override fun exportFile(file: File) {
        // The whole file is read into memory, as UTF-8, on the calling thread before it runs.
        executeJavaScript(file.readText(), null)
    }
}
