/*
 * Defines what a home bridge must offer beyond sending JS-bridge messages. That covers capturing
 * the page as a bitmap, following lifecycle pauses and resumes, reporting readiness, forwarding
 * page and service events, and exporting files from its container view.
 */
package com.syvonix.lib.applet.main.bridge

import android.graphics.Bitmap
import android.view.ViewGroup
import com.syvonix.lib.applet.service.JSBridgeSender
import org.json.JSONException
import java.io.File

interface HomeBridge : JSBridgeSender {
    fun captureBitmap(isTab: Boolean, callback: (Bitmap) -> Unit)
    fun onPause()
    fun onResume()
    fun isReady(): Boolean

    @Throws(JSONException::class)
    fun notifyPageEvent(pageId: Int, event: String, value: Int, viewId: Int, versionId: Int)
    fun notifyServiceEvent(versionId: Int, event: String, params: String)

    fun exportFile(file: File)

    val container: ViewGroup
}
