/*
 * Gives all eight IAppletLifecycleCallback overrides empty bodies. A subclass then overrides only
 * the per-applet events it needs, such as onFailure with its error message.
 */
package com.syvonix.lib.applet.sdk.impl

import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback

open class DefaultAppletLifecycleCallback : IAppletLifecycleCallback {

    override fun onInitComplete(appId: String) {}

    override fun onCreate(appId: String) {}

    override fun onStart(appId: String) {}

    override fun onResume(appId: String) {}

    override fun onPause(appId: String) {}

    override fun onStop(appId: String) {}

    override fun onDestroy(appId: String) {}

    override fun onFailure(appId: String, errMsg: String) {}

}
