/*
 * Wraps a component's root view and forwards activity results and teardown to the host page
 * controller found inside it.
 */
package com.syvonix.lib.applet.sdk.component

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.host.HostPageController
import com.syvonix.lib.applet.modules.ext.isFinishingOrDestroyed

class ComponentHolder(val view: View) {
    /**
     * Returns null when the view has no hostContainer child or when its host is not a
     * HostPageController.
     */
    private fun findHost(): HostPageController? {
        return view.findViewById<Host.HostHolder>(R.id.hostContainer)?.host as? HostPageController
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        findHost()?.onActivityResult(requestCode, resultCode, data)
    }

    fun destroy() {
        findHost()?.let {
            // This return leaves destroy entirely, so the view also stays attached to its parent.
            if (it.activity.isFinishingOrDestroyed()) {
                return
            }
            it.release()
            it.destroy()
        }
        (view.parent as? ViewGroup)?.removeView(view)
    }
}
