/*
 * Serves one store: it exposes the store's config, REST client and licence manager, answers
 * framework update checks, and installs frameworks and applets. Downloads run on a background
 * thread, where await turns each callback-based REST call into a blocking result. download fetches
 * the applet and framework info, installs the framework if it isn't unpacked yet, then fetches,
 * unpacks and records the applet. fetchAndUnpack is the step shared by frameworks and applets, and
 * every stage returns null for success or an error code that its caller passes straight up.
 */
package com.syvonix.lib.applet.modules.store

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.data.store.AppletStore
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.core.framework.FrameworkPreloader
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.doAsync
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.net.RestClient
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.FileDownloader
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.unzip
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

    /**
     * The JVM name keeps the lazy property's getter from clashing with the getLicenseConfigManager
     * override below; restClient's JVM name does the same for getRestClient.
     */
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
            // A store sequence of 6 against a local 5 means an update; an equal or lower sequence,
            // or any error, gives false.
            override fun onSuccess(result: FrameworkInfo) = callback(result.sequence > sequence)
            override fun onError(code: Int, error: String?) = callback(false)
        })
    }

    /**
     * Fetches each applet's info, makes sure the store's framework is unpacked, downloads the
     * applet's package to its source file, unpacks it into its source folder and records it. With
     * [updateVersionChecked], an applet already recorded and unpacked at the store's sequence is
     * not downloaded again. A failed applet carries its error code.
     */
    override fun downloadApplets(
        context: Context, appIds: List<String>, updateVersionChecked: Boolean,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    ) {
        doAsync {
            val result = appIds.map {
                // Applets are handled one after another, and any exception thrown by download
                // counts as a failed applet download instead of ending the batch.
                val code = runCatching { download(context, it, updateVersionChecked) }.getOrDefault(Error.ErrorCodeDownloadAppletFileFailed)
                AppletDownLoadInfo(it, code == null, code)
            }
            // The callback receives onSuccess on the UI thread even when every applet failed; the
            // failures are recorded in the entries.
            context.runOnUiThread { callback.onSuccess(result) }
        }
    }

    /** Waits for the answer of a store call made on this background thread: null when it failed. */
    private fun <T> await(call: (FinCallback<T>) -> Unit): T? {
        var value: T? = null
        val latch = CountDownLatch(1)
        call(object : FinSimpleCallback<T>() {
            override fun onSuccess(result: T) {
                value = result
                latch.countDown()
            }

            override fun onError(code: Int, error: String?) = latch.countDown()
        })
        // Waits at most 60 seconds, and a timeout returns null just like an error. The calling
        // thread must not be the one that delivers the answer, or every call runs into the
        // timeout.
        latch.await(60, TimeUnit.SECONDS)
        return value
    }

    /** Null when the applet is in place, else the error code. */
    private fun download(context: Context, appId: String, updateVersionChecked: Boolean): Int? {
        val info = await<FinStoreApp> { restClient.getAppletInfo(appId, it) } ?: return Error.ErrorCodeDownloadAppletFileFailed
        // Asks for the framework of this SDK version with an empty internal version; the applet is
        // then placed under that framework version's folders.
        val framework = await<FrameworkInfo> { fetchFrameworkInfo(context, FrameworkPreloader.SDK_VERSION, "", it) }
            ?: return Error.ErrorCodeDownloadFrameworkFileFailed
        val storeName = finStoreConfig.storeName
        if (!StorageUtil.hasUnzippedFrameworkInfo(context, storeName, framework.version)) {
            // Installs a missing framework to its version's zip path first; if that fails, the
            // applet's download ends with the framework's error code.
            installFramework(context, StorageUtil.getFrameworkZipPath(context, storeName, framework.version, null), framework)?.let { return it }
        }
        val type = FinAppletType.RELEASE.value
        val old = appletStore.getApplet(appId, FinAppletType.RELEASE)
        val unzipped = StorageUtil.readUnzippedInfo(context, storeName, framework.version, appId)
        // The download is skipped only when the check is requested and the recorded applet matches
        // the store's sequence, its file still exists, it was built for this framework version,
        // and the unpacked record shows the same version; any mismatch downloads it again.
        if (updateVersionChecked && old != null && old.sequence == info.sequence && File(old.path.orEmpty()).isFile &&
            old.frameworkVersion == framework.version && unzipped?.appVersion == old.version.orEmpty()) {
            return null
        }
        val applet = info.toFinApplet(null, framework, appletStore, type, finStoreConfig.apiServer, null)
        val file = StorageUtil.getSourceFile(context, storeName, framework.version, appId, type)
        fetchAndUnpack(applet.url, file, file.parent, null, Error.ErrorCodeDownloadAppletFileFailed, Error.ErrorCodeAppUnZipError)?.let { return it }
        // Written only after the unpack succeeded, so the record never names a package that failed
        // to unpack.
        StorageUtil.writeUnzippedInfo(context, storeName, framework.version, appId,
            FinAppUnzippedInfo(appId, type, applet.version.orEmpty(), applet.fileMd5.orEmpty(), null, false))
        applet.path = file.absolutePath
        // Saved last, after path points at the installed file, so a download that stops partway
        // leaves the old record untouched.
        appletStore.saveApplet(applet)
        return null
    }

    override fun fetchFrameworkInfo(
        context: Context, versionCode: String, internalVersion: String, callback: FinCallback<FrameworkInfo>
    ) = restClient.getFrameworkInfo(versionCode, internalVersion, callback)

    /** Downloads the framework's package to [path] and unpacks it into its version's framework folder. */
    override fun updateFramework(
        context: Context, path: String, frameworkInfo: FrameworkInfo, versionCode: String, callback: FinCallback<String>
    ) {
        doAsync {
            val code = installFramework(context, path, frameworkInfo)
            // The callback is invoked on the background thread, not the UI thread; an error
            // carries the download URL as its message.
            if (code == null) callback.onSuccess(path) else callback.onError(code, frameworkInfo.downUrl)
        }
    }

    /** Null when the framework is unpacked, else the error code; relative URLs are under the store's apiServer. */
    private fun installFramework(context: Context, path: String, frameworkInfo: FrameworkInfo): Int? {
        // A downUrl without a scheme is appended to apiServer exactly as it stands, so the slash
        // between them must come from one of the two.
        val url = frameworkInfo.downUrl.let { if (it.contains("://")) it else finStoreConfig.apiServer + it }
        val storeName = finStoreConfig.storeName
        fetchAndUnpack(url, File(path), StorageUtil.getFrameworkFolder(context, storeName, frameworkInfo.version).path, frameworkInfo.password,
            Error.ErrorCodeDownloadFrameworkFileFailed, Error.ErrorCodeFrameworkUnZipError)?.let { return it }
        StorageUtil.getUnzippedFrameworkInfoFile(context, storeName, frameworkInfo.version).writeText(gSon.toJson(frameworkInfo))
        return null
    }

    /**
     * Downloads [url] beside [file], unpacks it into [into] and puts it in [file]'s place: the
     * installed file goes only once the new one has come whole and unpacks (the downloader writes
     * a refused answer's body too). Null when done, else [downloadError] or [unzipError].
     */
    private fun fetchAndUnpack(url: String?, file: File, into: String, password: String?, downloadError: Int, unzipError: Int): Int? {
        // For a file named a.zip, the download lands as a.zip.part in the same folder, so the
        // rename below stays within one directory; any exception or null result counts as a
        // download error.
        val saved = runCatching { FileDownloader().download(url, file.parent, file.name + ".part") }.getOrNull() ?: return downloadError
        if (!unzip(saved.path, into, password, null, null)) {
            // A part that fails to unpack is deleted, so the next attempt starts from scratch.
            saved.delete()
            return unzipError
        }
        return if (saved.renameTo(file)) null else downloadError
    }

    @Deprecated("此方法已知跟小程序检查更新有多进程并发安全问题")
    override fun checkAppletUpdate() {
        // Only applets last used from this store's apiServer are checked; unchanged ones are
        // skipped, and the results are discarded.
        val ids = appletStore.usedApplets.filter { it.apiUrl == finStoreConfig.apiServer }.map { it.id }
        downloadApplets(application, ids, true, object : FinSimpleCallback<List<AppletDownLoadInfo>>() {
            override fun onSuccess(result: List<AppletDownLoadInfo>) {}
            override fun onError(code: Int, error: String?) {}
        })
    }
}
