/*
 * Keeps, for the whole process, one embedded-applet controller per appId. createHost always makes
 * a new controller and puts it in the place of any earlier one for the same appId. A controller
 * removes itself by value when destroyed, so it only ever takes out its own entry.
 */
package com.syvonix.lib.applet.main.host

import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.sdk.component.ComponentCallback

/**
 * The applets embedded as components in host app activities, one controller for each appId.
 */
object HostPageManager {

    private val controllers = mutableMapOf<String, HostPageController>()

    fun findController(appId: String): HostPageController? = controllers[appId]

    fun createHost(
        activity: FragmentActivity,
        finAppInfo: FinAppInfo,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        finAppExtensionWhiteList: List<String>?,
        error: Error?,
        finAppConfigStr: String,
        finAppInfoStr: String,
        componentCallback: ComponentCallback
    ): HostPageController {
        val controller = HostPageController(activity, finAppInfo, isSingleProcess, error, componentCallback)
        // A second createHost for the same appId replaces the entry, and the earlier controller is
        // no longer found.
        controllers[finAppInfo.appId] = controller
        return controller
    }

    internal fun remove(controller: HostPageController) {
        // Removing by value leaves a newer controller under the same appId in place.
        controllers.values.remove(controller)
    }
}
