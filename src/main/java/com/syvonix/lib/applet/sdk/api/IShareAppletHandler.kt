/*
 * The host receives the current activity, the applet's info and its page path, so it can share
 * that exact page.
 */
package com.syvonix.lib.applet.sdk.api

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppInfo

/** The host's share of an applet, from its more menu; the config names the class. */
interface IShareAppletHandler {

    fun onShareApplet(activity: Activity, appInfo: FinAppInfo, appletPagePath: String)
}
