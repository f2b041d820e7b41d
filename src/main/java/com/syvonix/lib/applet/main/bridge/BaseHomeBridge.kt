/*
 * Abstract base for HomeBridge implementations bound to a FinAppHomeActivity. It builds a
 * GameContainer for that activity during construction. Both JS-bridge send methods only forward
 * their arguments unchanged to the inherited interface implementations.
 */
package com.syvonix.lib.applet.main.bridge

import android.webkit.ValueCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameContainer

abstract class BaseHomeBridge(val activity: FinAppHomeActivity) : HomeBridge {

    /**
     * One GameContainer is created eagerly per bridge instance, using the same activity.
     */
    val controller = GameContainer(activity)

    override fun sendToPageJSBridge(
        event: String?,
        params: String?,
        viewId: Int?,
        callback: ValueCallback<String>?
    ) {
        super.sendToPageJSBridge(event, params, viewId, callback)
    }

    override fun sendToServiceJSBridge(
        event: String?,
        params: String?,
        viewId: Int?,
        callback: ValueCallback<String>?
    ) {
        super.sendToServiceJSBridge(event, params, viewId, callback)
    }
}
