/*
 * Single callback receiving an applet's info with its raw app JSON string.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo

interface IAppJsonHandler {
    fun onAppJsonInit(appInfo: FinAppInfo, appJson: String)
}
