/*
 * Receives what is needed to open an app: id, version, title, avatar, package list, framework path
 * and cache flag. Unlike in NavigateDelegate, startParams must be non-null, and only the runtime
 * domain may be null.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package

interface Navigator {
    fun navigate(
        context: Context,
        appId: String,
        appVersion: String,
        appTitle: String,
        appAvatar: String,
        appRuntimeDomain: AppRuntimeDomain?,
        packages: List<Package>,
        startParams: FinAppInfo.StartParams,
        frameworkPath: String,
        frameworkUseCache: Boolean
    )
}
