/*
 * Loads images from network URLs, base64 data URLs or local paths and hands them to callbacks as
 * Bitmaps or as Files, writing downloads and decoded base64 data to a disk directory under names
 * made from the MD5 of the URL. get() lazily creates one shared instance. Every public load call
 * goes through loadBitmap or loadFile, which reject null or blank URLs and then choose a path by
 * URL kind. loadBitmap asks MemoryBitmapLoader first and then DiskBitmapLoader with a callback for
 * that kind; loadFile goes through MemoryFileLoader, whose fallback downloads or decodes. Network
 * requests are wrapped in FinRequest and passed to FinRequestQueue before download(FinRequest)
 * runs the OkHttp call.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.util.LruCache
import android.webkit.URLUtil
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.addHeader
import com.syvonix.lib.applet.modules.ext.configure
import com.syvonix.lib.applet.modules.ext.setDebugMode
import com.syvonix.lib.applet.modules.ext.toSafeString
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.network.request.FinRequest
import com.syvonix.lib.applet.network.request.FinRequestQueue
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import com.syvonix.lib.applet.utils.IoUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.RefererUtil
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.addNewWorkConfig
import com.syvonix.lib.applet.utils.extractBase64Data
import com.syvonix.lib.applet.utils.isBase64ImageDataUrl
import com.syvonix.lib.applet.utils.saveBase64ToFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * A class designed for asynchronously loading images from the web, and caching it on memory and local disk.
 */
class ImageLoader private constructor(context: Context) {

    /**
     * Holds the application context rather than the one passed to get(), so the long-lived
     * singleton keeps no reference to a shorter-lived Context such as an Activity.
     */
    private val context by lazy { context.applicationContext }
    /**
     * Cache file names are appended to this path by plain string concatenation, so every disk
     * cache path in this class is this value followed by an MD5 name.
     */
    private val diskCacheDirPath by lazy { StorageUtil.getImageLoaderDirPath(this.context) }

    /**
     * Built once, on the first download. The 100-second timeouts and the debug and network
     * settings come from the FinAppConfig present at that moment, so later config changes do not
     * reach this client.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .apply {
                connectTimeout(100L, TimeUnit.SECONDS)
                readTimeout(100L, TimeUnit.SECONDS)
                writeTimeout(100L, TimeUnit.SECONDS)
            }
            .apply {
                // When no config is found, only the timeouts and configure() shape the client.
                val appConfig = getFinAppConfig()
                FLog.d(TAG, "finAppConfig is not null:${appConfig != null}")
                if (appConfig != null) {
                    setDebugMode(this, appConfig.isDebugMode)
                    addNewWorkConfig(appConfig, NetWorkAPI.ImageLoad)
                }
            }
            .configure()
            .build()
    }

    companion object {
        private const val TAG = "ImageLoader"

        private val lock = Any()

        /**
         * Volatile so that a thread passing the unlocked check in get() sees the fully constructed
         * instance.
         */
        @Volatile
        private lateinit var INSTANCE: ImageLoader

        @Suppress("MemberVisibilityCanBePrivate")
        fun get(context: Context): ImageLoader {
            if (!::INSTANCE.isInitialized) {
                synchronized(lock) {
                    if (!::INSTANCE.isInitialized) {
                        INSTANCE = ImageLoader(context)
                    }
                }
            }
            return INSTANCE
        }
    }

    /**
     * Network URLs and base64 data URLs come back unchanged. For an existing local file, its
     * lastModified time is appended, so an edited file gets a new key; for example "/a.png" last
     * modified at 12345 gives "/a.png12345". A missing file, or any exception, leaves the key as
     * the URL.
     */
    internal fun generateCacheKey(url: String): String {
        var cacheKey = url
        try {
            // 原url不是网络url，需要添加上file的最后修改时间
            if (!URLUtil.isNetworkUrl(url) && !url.isBase64ImageDataUrl()) {
                FLog.d(TAG, "need generateCacheKey:$url")
                val file = File(url)
                if (file.exists()) {
                    cacheKey = url + file.lastModified()
                }
            }
        } catch (e: Exception) {
            FLog.e(TAG, "generateCacheKey error", e)
        }
        return cacheKey
    }

    /**
     * Decodes the data URL off the main thread on the shared pool executor, so several decodes can
     * run at once. The file is named by the MD5 of the whole data URL, which is the same path
     * loadBitmap and loadFile check before decoding.
     */
    internal fun base64ToFile(url: String, callback: FileCallback) {
        @SuppressLint("StaticFieldLeak")
        val task = object : AsyncTask<Unit, Unit, File?>() {
            override fun doInBackground(vararg params: Unit?): File? {
                checkDiskCacheDir()
                val diskCacheName = getDiskCacheFileName(url)
                return url.extractBase64Data().saveBase64ToFile(diskCacheDirPath + diskCacheName)
            }

            // AsyncTask runs this on the main thread, so the callback is called there. A null
            // result from saveBase64ToFile becomes onLoadFailure.
            override fun onPostExecute(result: File?) {
                if (result == null) {
                    FLog.w(TAG, "base64ToFile file is null")
                    callback.onLoadFailure()
                } else {
                    callback.onLoadSuccess(result)
                }
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Called before every write into the cache directory. If mkdirs cannot create it, nothing is
     * thrown here, and the later file write fails instead.
     */
    private fun checkDiskCacheDir() {
        val diskCacheDir = File(diskCacheDirPath)
        if (!diskCacheDir.exists()) {
            try {
                diskCacheDir.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The applet process reads its own environment's config; any other process reads the client's.
     */
    private fun getFinAppConfig(): FinAppConfig? =
            if (FinAppEnv.isAppletProcess) FinAppEnv.finAppConfig else FinAppClient.finAppConfig

    /**
     * 下载图片，loadWithReferer 为 true 时指定 Referer
     */
    internal fun download(
            url: String,
            loadWithReferer: Boolean,
            appInfo: FinAppInfo?,
            callback: FileCallback
    ) {
        // Request.Builder.url throws for a malformed URL. The catch turns that, or any other
        // exception here, into onLoadFailure.
        try {
            val builder = Request.Builder().url(url)
            // A Referer is added only when loadWithReferer is true. The appInfo-based value is
            // added only if appInfo is non-null.
            if (loadWithReferer) {
                appInfo?.let {
                    val referer = RefererUtil.buildReferer(it)
                    builder.addHeader("Referer", referer)
                }
                if (url.contains("wx_fmt=jpeg")) {
                    // 微信的图片，referer指定为：https://servicewechat.com
                    builder.addHeader("Referer", "https://servicewechat.com")
                }
            }
            val request = builder.build()
            val requestCallback = FinRequestCallback(callback)
            val finRequest = FinRequest(url, request, requestCallback)
            // The lambda calls download(FinRequest); when it runs is decided by FinRequestQueue.
            FinRequestQueue.enqueue(finRequest) {
                download(finRequest)
            }
        } catch (e: Exception) {
            FLog.w(TAG, "download error", e)
            callback.onLoadFailure()
        }
    }

    /**
     * OkHttp runs this Callback on its own worker thread, not the caller's. Success goes through
     * FinRequestQueue.notifySuccess and failure through DownloadFailureHandler.
     */
    internal fun download(request: FinRequest<File>) {
        val url = request.url
        FLog.d(TAG, "download url:$url")
        val successHandler: (File) -> Unit = { file ->
            FinRequestQueue.notifySuccess(request, file)
        }
        val failureHandler = DownloadFailureHandler(this, request)
        client.newCall(request.request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                FLog.w(TAG, "download onFailure", e)
                // A transport failure has no HTTP status, so -1 is passed as the code.
                failureHandler.invoke(-1, e.localizedMessage.toSafeString())
            }

            override fun onResponse(call: Call, response: Response) {
                val status = response.code()
                FLog.d(TAG, "download onResponse code:$status")
                // Only exactly 200 is treated as success; any other status, including other 2xx
                // codes, takes the failure branch.
                if (status == 200) {
                    checkDiskCacheDir()
                    val diskCacheName = getDiskCacheFileName(url)
                    val destFile = File(diskCacheDirPath + diskCacheName)
                    var inputStream: InputStream? = null
                    var fos: FileOutputStream? = null
                    // Copies the body in 4096-byte chunks until read returns -1, which marks the
                    // end of the stream.
                    try {
                        inputStream = response.body()!!.byteStream()
                        fos = FileOutputStream(destFile)
                        val data = ByteArray(4096)
                        var count = inputStream.read(data)
                        while (count >= 0) {
                            fos.write(data, 0, count)
                            count = inputStream.read(data)
                        }
                        fos.flush()
                    } catch (e: IOException) {
                        FLog.w(TAG, "download onResponse error", e)
                        // Removes a partially written file, so the existence check below reports
                        // failure instead of handing out a truncated image.
                        destFile.delete()
                    } finally {
                        IoUtils.closeQuietly(inputStream, fos)
                    }
                    if (destFile.exists()) {
                        successHandler.invoke(destFile)
                    } else {
                        // Reached after a failed write, and reported with status 200 because the
                        // HTTP response itself succeeded.
                        failureHandler.invoke(status, "File does not exist")
                    }
                } else {
                    // Prefers an error message parsed from the response body, then falls back to
                    // the HTTP reason phrase.
                    val errorMsg = getResponseError(response.body()?.string())?.error
                        ?: response.message().toSafeString()
                    FLog.w(TAG, "download onResponse error, code:$status message:$errorMsg")
                    failureHandler.invoke(status, errorMsg)
                }
            }
        })
    }

    private fun isDiskCached(url: String): Boolean {
        val diskCacheFile = getDiskCacheFile(url)
        return diskCacheFile.exists()
    }

    /**
     * Hashes the whole URL, query string included, so the same URL always maps to the same file
     * and any change in the URL gives a new one. download, base64ToFile, the load paths and
     * getDiskCacheFile all rely on this one naming.
     */
    private fun getDiskCacheFileName(url: String): String {
        return MD5Utils.getMD5String(url)
    }

    /**
     * For example, a maxMemory of 268435456 gives 33554432. Dividing before toInt keeps the result
     * within Int range for heaps up to 16 GiB.
     */
    internal fun getMemoryCacheMaxSize(): Int {
        // use 1/8 of the available memory for cache
        return (Runtime.getRuntime().maxMemory() / 8).toInt()
    }

    /**
     * loadWithReferer 指定 referer
     */
    private fun loadBitmap(
            url: String?,
            loadWithReferer: Boolean,
            appInfo: FinAppInfo?,
            callback: BitmapCallback
    ) {
        // Fails at once, on the caller's thread, before any cache lookup.
        if (url.isNullOrBlank()) {
            callback.onLoadFailure()
            return
        }

        val memoryBitmapLoader = MemoryBitmapLoader(this)

        // A memory hit is returned synchronously and skips every disk and network step.
        val memoryCache = memoryBitmapLoader(url)
        if (memoryCache != null) {
            callback.onLoadSuccess(memoryCache)
            return
        }

        val diskBitmapLoader = DiskBitmapLoader(
                this,
                memoryBitmapLoader,
                url,
                callback
        )

        if (URLUtil.isNetworkUrl(url)) {
            // Looks first for the file an earlier download wrote. NetworkBitmapLoadCallback gets
            // the referer settings and diskBitmapLoader, so it can handle the case where that file
            // is not there.
            val path = diskCacheDirPath + getDiskCacheFileName(url)

            val networkCallback = NetworkBitmapLoadCallback(
                    this,
                    url,
                    loadWithReferer,
                    appInfo,
                    diskBitmapLoader,
                    callback
            )

            diskBitmapLoader(
                    path,
                    false,
                    networkCallback
            )
        } else if (url.isBase64ImageDataUrl()) {
            //首先判断是否有缓存
            val path = diskCacheDirPath + getDiskCacheFileName(url)
            // Uses the same MD5 path that base64ToFile writes to, so an earlier decode of this
            // data URL can be reused.
            diskBitmapLoader(path, false, Base64BitmapLoadCallback(this, url, diskBitmapLoader, callback))
        } else {
            // A local path is read in place, not copied into the cache directory.
            diskBitmapLoader(
                    url,
                    false,
                    FileBitmapLoadCallback(callback)
            )
        }
    }

    /**
     * loadWithReferer 指定 referer
     */
    private fun loadFile(
            url: String?,
            loadWithReferer: Boolean,
            appInfo: FinAppInfo?,
            callback: FileCallback
    ) {
        if (url.isNullOrBlank()) {
            callback.onLoadFailure()
            return
        }

        val memoryFileLoader = MemoryFileLoader(callback)

        // Network and base64 URLs are looked up at their MD5 cache path, and the lambda downloads
        // or decodes when MemoryFileLoader needs a fallback. A local path is passed as is.
        if (URLUtil.isNetworkUrl(url)) {
            val diskCacheFile = diskCacheDirPath + getDiskCacheFileName(url)
            memoryFileLoader(diskCacheFile) {
                download(url, loadWithReferer, appInfo, callback)
            }
        } else if (url.isBase64ImageDataUrl()) {
            val diskCacheFile = diskCacheDirPath + getDiskCacheFileName(url)
            memoryFileLoader(diskCacheFile) {
                base64ToFile(url, callback)
            }
        } else {
            memoryFileLoader(url, LocalFileLoadCallback(callback))
        }
    }

    /**
     * Returns the disk cache file for the given url.
     * Note that it does not check memory cache.
     */
    fun getDiskCacheFile(url: String): File {
        val diskCacheName = getDiskCacheFileName(url)
        return File(diskCacheDirPath + diskCacheName)
    }

    /**
     * Load an image from the web/local path into bitmap. Get it from local cache is possible.
     * The loading process loads image in asynchronous way and the loaded/cached result will be
     * delivered to the given callback.
     */
    fun load(url: String?, callback: BitmapCallback) {
        loadBitmap(url, false, null, callback)
    }

    /**
     * Load an image from the web/local path into local file. Get it from local cache is possible.
     * The loading process loads image in asynchronous way and the loaded/cached result will be
     * delivered to the given callback.
     */
    fun load(url: String?, callback: FileCallback) {
        loadFile(url, false, null, callback)
    }

    /**
     * 带referer的load
     *
     * Load an image from the web/local path into bitmap. Get it from local cache is possible.
     * The loading process loads image in asynchronous way and the loaded/cached result will be
     * delivered to the given callback.
     *
     */
    fun loadWithReferer(url: String?, appInfo: FinAppInfo?, callback: BitmapCallback) {
        loadBitmap(url, true, appInfo, callback)
    }

    /**
     * 带referer的load
     *
     * Load an image from the web/local path into local file. Get it from local cache is possible.
     * The loading process loads image in asynchronous way and the loaded/cached result will be
     * delivered to the given callback.
     */
    fun loadWithReferer(url: String?, appInfo: FinAppInfo?, callback: FileCallback) {
        loadFile(url, true, appInfo, callback)
    }

    /**
     * Remove cache in memory.
     */
    fun removeMemoryCache(url: String) {
        // The key comes from generateCacheKey, so for an existing local file it includes that
        // file's current lastModified.
        memoryCache.remove(generateCacheKey(url))
    }

    /**
     * Created by MemoryCacheFactory on first access. It is internal, so the memory loaders and
     * removeMemoryCache share this one cache.
     */
    internal val memoryCache: LruCache<String, Bitmap> by lazy {
        MemoryCacheFactory(this)()
    }

}
