/*
 * Declares the operations one configured store offers: checking for updates, downloading applets
 * by id, fetching and applying framework info, and exposing its store config, app config, REST
 * client and license config manager. The network-facing operations return nothing and report only
 * through their callback.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.net.RestClient
import com.syvonix.lib.applet.rest.model.FrameworkInfo

internal interface StoreService {

    fun getLicenseConfigManager(): LicenseConfigManager

    companion object

    fun checkUpdate(
        context: Context,
        versionCode: String,
        internalVersion: String,
        sequence: Int,
        sdkType: String,
        source: Int,
        callback: (Boolean) -> Unit
    )

    /**
     * Results for all requested ids arrive as a single List of download info, which is the
     * callback's result type.
     */
    fun downloadApplets(
        context: Context,
        appIds: List<String>,
        updateVersionChecked: Boolean,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    )

    fun fetchFrameworkInfo(
        context: Context,
        versionCode: String,
        internalVersion: String,
        callback: FinCallback<FrameworkInfo>
    )

    /**
     * Takes the same FrameworkInfo type that fetchFrameworkInfo delivers, plus a target path; its
     * callback yields a String.
     */
    fun updateFramework(
        context: Context,
        path: String,
        frameworkInfo: FrameworkInfo,
        versionCode: String,
        callback: FinCallback<String>
    )

    fun getStoreConfig(): FinStoreConfig

    fun getAppConfig(): FinAppConfig

    fun getRestClient(): RestClient

    @Deprecated("此方法已知跟小程序检查更新有多进程并发安全问题")
    fun checkAppletUpdate()
}
