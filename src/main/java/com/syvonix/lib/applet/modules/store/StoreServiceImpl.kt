package com.syvonix.lib.applet.modules.store

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.data.store.AppletStore
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.modules.ext.doAsync
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.net.RestClient
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.FileDownloader
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The store at one FinStoreConfig: its REST calls, its licence config, and the applets downloaded
 * from it into the device's records ([AppletStore]).
 */
internal class StoreServiceImpl(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig
) : StoreService {

    @get:JvmName("licenseConfigManagerLazy")
    private val licenseConfigManager by lazy { LicenseConfigManager(application, finStoreConfig) }
    @get:JvmName("restClientLazy")
    private val restClient by lazy { RestClient(application, finStoreConfig) }
    private val appletStore by lazy { AppletStore(application) }

    override fun getLicenseConfigManager(): LicenseConfigManager = licenseConfigManager

    override fun getStoreConfig(): FinStoreConfig = finStoreConfig

    override fun getAppConfig(): FinAppConfig = finAppConfig

    override fun getRestClient(): RestClient = restClient

    /** True when the store holds a framework newer than [sequence]. */
    override fun checkUpdate(
        context: Context, versionCode: String, internalVersion: String, sequence: Int,
        sdkType: String, source: Int, callback: (Boolean) -> Unit
    ) {
        fetchFrameworkInfo(context, versionCode, internalVersion, object : FinSimpleCallback<FrameworkInfo>() {
            override fun onSuccess(result: FrameworkInfo) = callback(result.sequence > sequence)
            override fun onError(code: Int, error: String?) = callback(false)
        })
    }

    /**
     * Fetches each applet's info, downloads its package to the applet's source file and records
     * it. With [updateVersionChecked], an applet already recorded at the store's sequence, with its
     * package on the device, is not downloaded again.
     */
    override fun downloadApplets(
        context: Context, appIds: List<String>, updateVersionChecked: Boolean,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    ) {
        doAsync {
            val result = appIds.map { AppletDownLoadInfo(it, runCatching { download(context, it, updateVersionChecked) }.getOrDefault(false)) }
            context.runOnUiThread { callback.onSuccess(result) }
        }
    }

    private fun download(context: Context, appId: String, updateVersionChecked: Boolean): Boolean {
        var app: FinStoreApp? = null
        val latch = CountDownLatch(1)
        restClient.getAppletInfo(appId, object : FinSimpleCallback<FinStoreApp>() {
            override fun onSuccess(result: FinStoreApp) {
                app = result
                latch.countDown()
            }

            override fun onError(code: Int, error: String?) = latch.countDown()
        })
        latch.await(60, TimeUnit.SECONDS)
        val info = app ?: return false
        val type = FinAppletType.RELEASE.value
        val old = appletStore.getApplet(appId, FinAppletType.RELEASE)
        if (updateVersionChecked && old != null && old.sequence == info.sequence && File(old.path.orEmpty()).isFile) {
            return true
        }
        val applet = info.toFinApplet(null, null, appletStore, type, finStoreConfig.apiServer, null)
        val file = StorageUtil.getSourceFile(context, finStoreConfig.storeName, applet.frameworkVersion.orEmpty(), appId, type)
        // Fetched beside the installed package, which it replaces only once it has come whole:
        // the downloader writes a refused answer's body too.
        val saved = FileDownloader().download(applet.url, file.parent, file.name + ".part") ?: return false
        if (!saved.renameTo(file)) return false
        applet.path = file.absolutePath
        appletStore.saveApplet(applet)
        return true
    }

    override fun fetchFrameworkInfo(
        context: Context, versionCode: String, internalVersion: String, callback: FinCallback<FrameworkInfo>
    ) = restClient.getFrameworkInfo(versionCode, internalVersion, callback)

    /** Downloads the framework's package to [path]; relative URLs are under the store's apiServer. */
    override fun updateFramework(
        context: Context, path: String, frameworkInfo: FrameworkInfo, versionCode: String, callback: FinCallback<String>
    ) {
        doAsync {
            val url = frameworkInfo.downUrl.let { if (it.contains("://")) it else finStoreConfig.apiServer + it }
            val file = File(path)
            // As for packages: fetched beside the framework, which it replaces only once whole.
            val saved = runCatching { FileDownloader().download(url, file.parent, file.name + ".part") }.getOrNull()
            if (saved != null && saved.renameTo(file)) callback.onSuccess(file.absolutePath) else callback.onError(12000, url)
        }
    }

    @Deprecated("此方法已知跟小程序检查更新有多进程并发安全问题")
    override fun checkAppletUpdate() {
        val ids = appletStore.usedApplets.filter { it.apiUrl == finStoreConfig.apiServer }.map { it.id }
        downloadApplets(application, ids, true, object : FinSimpleCallback<List<AppletDownLoadInfo>>() {
            override fun onSuccess(result: List<AppletDownLoadInfo>) {}
            override fun onError(code: Int, error: String?) {}
        })
    }
}
