/*
 * Base hook for opening an applet's about page; the default returns false, and getInstance builds
 * a host subclass by reflection from a class name.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context

import com.syvonix.lib.applet.client.FinAppInfo

open class AboutAppletHandler {
    open fun goToAboutPage(context: Context, appInfo: FinAppInfo): Boolean {
        return false
    }

    companion object {
        /**
         * Returns null when className is null or the class cannot be loaded, instantiated or cast;
         * failures are only printed.
         */
        fun getInstance(className: String?): AboutAppletHandler? {
            var aboutAppletHandler: AboutAppletHandler? = null
            try {
                if (className != null) {
                    val clazz = Class.forName(className)
                    aboutAppletHandler = clazz.newInstance() as AboutAppletHandler
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return aboutAppletHandler
        }
    }
}
