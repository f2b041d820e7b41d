/*
 * The about screen asks the host for a document name and URL through an asynchronous callback, and
 * tells the host when the link is tapped.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

/**
 * The host's source of an applet's privacy document for the about screen; its class is named in
 * the config and built with its no-argument constructor.
 */
interface IPrivacyHandler {

    /**
     * Either field may be null.
     */
    class PrivacyInfo(val docName: String?, val docUrl: String?)

    interface GetPrivacyInfoCallback {
        fun onSuccess(privacyInfo: PrivacyInfo)
    }

    fun getPrivacyInfo(context: Context, finAppInfo: FinAppInfo, callback: GetPrivacyInfoCallback)

    /** True when the host opened the document itself. */
    fun onDocLinkClicked(context: Context, finAppInfo: FinAppInfo, docName: String?, docUrl: String?): Boolean

    companion object {
        /**
         * A null or blank class name gives null. Otherwise the class is loaded by name and built
         * reflectively, so a missing class, one without an accessible no-argument constructor, or
         * one that is not an IPrivacyHandler throws instead of returning null.
         */
        @JvmStatic
        fun getInstance(className: String?): IPrivacyHandler? =
            if (className.isNullOrBlank()) null else Class.forName(className).newInstance() as IPrivacyHandler
    }
}
