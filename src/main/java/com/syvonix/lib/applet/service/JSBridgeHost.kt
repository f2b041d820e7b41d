/*
 * Single entry point that JSBridgeSender builds on; the callback is optional.
 */
package com.syvonix.lib.applet.service

import android.webkit.ValueCallback

/**
 * Runs scripts in the applet's JS service.
 */
interface JSBridgeHost {

    fun executeJavaScript(script: String, valueCallback: ValueCallback<String>?)
}
