/*
 * Plays a video described by MediaViewerData, using local paths as they are and caching http or
 * https sources as files named by the MD5 of the URL under videoFileCacheDir. getVideoFile and
 * loadVideo first check whether that file exists; if it does not, downloadVideo fetches it
 * asynchronously with OkHttp, writes a ".tmp" file and renames it into place when complete. The
 * inherited videoFile, the current call and isDownloadingVideoFile are shared between the download
 * callbacks and release. Release cancels the request and deletes a partly written file.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.webkit.URLUtil
import android.widget.Toast
import com.syvonix.lib.applet.R
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.applyDebugMode
import com.syvonix.lib.applet.modules.ext.configureBuilder
import com.syvonix.lib.applet.modules.ext.resolveUrl
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.media.MediaPlayerView
import com.syvonix.lib.applet.modules.media.IVideoPlayer.VideoFileCallback as Callback
import com.syvonix.lib.applet.utils.IoUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.RefererUtil
import com.syvonix.lib.applet.utils.isBase64ImageDataUrl
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

/** @suppress */
class VideoPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : MediaPlayerView<MediaViewerData>(context, attrs, defStyleAttr) {

    /**
     * Built on first use with 100-second connect, read and write timeouts, which leaves room for
     * large video bodies; debug mode and the shared builder configuration are applied before
     * build.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .applyDebugMode(FinAppEnv.finAppConfig.isDebugMode)
            .configureBuilder()
            .build()
    }

    /**
     * The download request in flight; a new download and release both cancel it.
     */
    private var call: Call? = null

    /**
     * True from the start of a download until its response is handled or it fails; release reads
     * it to decide whether videoFile is a partial file to delete.
     */
    private var isDownloadingVideoFile = false

    // 视频文件缓存目录，末尾带 /
    var videoFileCacheDir : String? = null

    /**
     * Hashing the URL gives a stable name, so the same URL always maps to the same cache file
     * across calls.
     */
    private fun getRemoteFileName(remoteUrl: String): String {
        return MD5Utils.getMD5String(remoteUrl)
    }

    /**
     * 本地视频文件路径
     */
    internal fun getVideoFilePath(viewerData: MediaViewerData?): String? {
        if (viewerData == null) {
            return null
        }
        val source = viewerData.url
        if (TextUtils.isEmpty(source)) {
            return null
        }
        // Only http and https sources map into the cache directory; anything else, such as a local
        // path, is returned unchanged and never downloaded.
        if (URLUtil.isHttpUrl(source) || URLUtil.isHttpsUrl(source)) {
            val fileName = getRemoteFileName(source)
            return videoFileCacheDir + fileName
        } else {
            return source
        }
    }

    override fun downloadVideo(callback: Callback) {
        // Callers in this class check source for null first; the non-null assertion throws if that
        // is skipped.
        val data = source!!.source
        val remoteUrl = data.url
        // With no cache directory there is nowhere to write, so it fails before any network work.
        if (videoFileCacheDir == null || videoFileCacheDir!!.isBlank()) {
            FLog.d(LOG_TAG, "videoFileCacheDir : $videoFileCacheDir")
            callback.onFailure()
            return
        }
        if (remoteUrl.isBlank()) {
            FLog.d(LOG_TAG, "remoteUrl is blank")
            callback.onFailure()
            return
        }

        // Set before the request so release can clean up; any earlier call is cancelled first.
        isDownloadingVideoFile = true
        call?.cancel()
        // url() throws IllegalArgumentException for a malformed URL; the flag is reset because no
        // request will run.
        val requestBuilder = try {
            Request.Builder().url(remoteUrl)
        } catch (e: IllegalArgumentException) {
            FLog.d(LOG_TAG, "invalid remoteUrl : ${e.localizedMessage}")
            isDownloadingVideoFile = false
            callback.onFailure()
            return
        }
        // Adds a Referer header only when app info exists and the built referer is non-empty.
        with(RefererUtil) {
            FinAppEnv.finContext?.finAppInfo?.let { it ->
                buildReferer(it).let {
                    if (it.isNotEmpty()) {
                        requestBuilder.addHeader("Referer", it)
                    }
                }
            }
        }

        call = client.newCall(requestBuilder.build())

        // OkHttp runs these callbacks on a background thread; onFailure here calls the callback
        // directly, whereas onResponse posts its result to the view's thread.
        call!!.enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                FLog.d(LOG_TAG, "onFailure : ${e.localizedMessage}")

                isDownloadingVideoFile = false
                callback.onFailure()
            }

            override fun onResponse(call: Call, response: Response) {
                val statusCode = response.code()
                FLog.d(LOG_TAG, "statusCode : $statusCode")
                // Only status 200 counts as success; any other code, including other 2xx codes, is
                // reported as failure.
                if (statusCode == 200) {
                    // mkdirs errors are only printed; a missing directory then shows up as an
                    // IOException when the output stream opens.
                    val cacheDirParent = File(videoFileCacheDir!!)
                    if (!cacheDirParent.exists()) {
                        try {
                            cacheDirParent.mkdirs()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    var inputStream: InputStream? = null
                    var outputStream: FileOutputStream? = null

                    try {
                        inputStream = response.body()!!.byteStream()
                        val targetFile = File(getVideoFilePath(data) ?: "")
                        // Writing to "<target>.tmp" keeps a half-written file away from the path
                        // that getVideoFile and loadVideo test with exists().
                        videoFile = File(targetFile.path + ".tmp")
                        outputStream = videoFile!!.outputStream()

                        // Copies in 4 KB chunks until read returns -1 at end of stream.
                        val bytes = ByteArray(1024 * 4)
                        var len = inputStream!!.read(bytes)
                        while (len >= 0) {
                            outputStream.write(bytes, 0, len)
                            len = inputStream.read(bytes)
                        }

                        outputStream.flush()
                        outputStream.close()
                        // The rename makes the finished file visible at the cache path; a failed
                        // rename is handled like any I/O error, so the temp file is deleted.
                        if (!videoFile!!.renameTo(targetFile)) {
                            throw IOException("rename failed")
                        }
                        videoFile = targetFile
                    } catch (e: IOException) {
                        e.printStackTrace()

                        videoFile?.delete()
                        videoFile = null
                    } finally {
                        IoUtils.close(inputStream, outputStream)
                    }

                    // Posted to the view's queue so the caller's callback runs on the UI thread.
                    post {
                        if (videoFile == null) {
                            callback.onFailure()
                        } else {
                            callback.onSuccess(videoFile!!)
                        }
                    }
                } else {
                    post { callback.onFailure() }
                }

                isDownloadingVideoFile = false
            }
        })
    }

    /**
     * An existing file succeeds at once; otherwise the callback fires later from downloadVideo.
     */
    override fun getVideoFile(callback: Callback) {
        val data = source?.source
        if (data == null) {
            callback.onFailure()
            return
        }

        val filePath = getVideoFilePath(data)
        // A null path, from an empty url, becomes File(""), which does not exist, so downloadVideo
        // runs and fails on the blank URL.
        videoFile = File(filePath ?: "")
        if (videoFile?.exists() == true) {
            callback.onSuccess(videoFile!!)
        } else {
            downloadVideo(callback)
        }
    }

    override fun loadThumbnail() {
        super.loadThumbnail()
        val data = source?.source ?: return
        // With no poster the thumbnail view is hidden.
        if (data.poster.isNullOrBlank()) {
            ivThumbnail.visibility = View.GONE
            return
        }

        // Network URLs and base64 data URLs pass through unchanged; any other poster is treated as
        // an applet-local file resolved to an absolute path, or "" when there is no app context.
        val thumbnail = when {
            URLUtil.isNetworkUrl(data.poster) -> data.poster
            data.poster.isBase64ImageDataUrl() -> data.poster
            else -> {
                FinAppEnv.finContext?.appConfig?.getLocalFileAbsolutePath(context, data.poster)
                        ?: ""
            }
        }

        // Both outcomes switch to the UI thread before touching ivThumbnail.
        ImageLoader.get(context).loadWithReferer(
                url = thumbnail.resolveUrl { data.poster },
                appInfo = FinAppEnv.finContext?.finAppInfo,
                callback = object : BitmapCallback {
                    override fun onLoadFailure() {
                        context.runOnUiThread {
                            ivThumbnail.visibility = View.GONE
                        }
                    }

                    override fun onLoadSuccess(r: Bitmap) {
                        context.runOnUiThread {
                            ivThumbnail.setImageBitmap(r)
                        }
                    }
                })
    }

    override fun loadVideo() {
        val data = source?.source
        if (data == null) {
            Toast.makeText(context, R.string.fin_applet_get_video_failed, Toast.LENGTH_SHORT).show()
            return
        }

        val filePath = getVideoFilePath(data)
        videoFile = File(filePath ?: "")

        FLog.d(LOG_TAG, "loadVideo ${videoFile?.exists()}")

        if (videoFile?.exists() == true) {
            startOnVideoFileExist()
        } else {
            // This download only fills the cache for later plays, and its callbacks only log;
            // playback starts at once from the remote URL through start.
            downloadVideo(object: Callback {
                override fun onFailure() {
                    FLog.d(LOG_TAG, "loadVideo downloadVideo onFailure")
                }

                override fun onSuccess(file: File) {
                    FLog.d(LOG_TAG, "loadVideo downloadVideo onSuccess")
                }
            })
            start(data.url ?: "")
        }
    }

    /**
     * Closing the player also goes back in the hosting activity when the context is an Activity.
     */
    override fun onClose() {
        super.onClose()
        if (context is Activity) {
            (context as Activity).onBackPressed()
        }
    }

    /**
     * If a download was still running, videoFile may point at its partial .tmp file, so it is
     * deleted after the request is cancelled.
     */
    override fun release() {
        super.release()
        FLog.d(LOG_TAG, "release $isDownloadingVideoFile")
        call?.cancel()
        if (isDownloadingVideoFile) {
            videoFile?.delete()
        }
    }

    companion object {
        private const val LOG_TAG = "VideoPlayer"
    }
}
