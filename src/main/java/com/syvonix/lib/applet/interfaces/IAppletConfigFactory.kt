/*
 * Supplies an optional per-applet config from an app id and possibly absent start parameters.
 */
package com.syvonix.lib.applet.interfaces

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinSpecifiedAppletConfig

interface IAppletConfigFactory {

    fun createAppletConfig(appId: String, startParams: FinAppInfo.StartParams?): FinSpecifiedAppletConfig?
}
