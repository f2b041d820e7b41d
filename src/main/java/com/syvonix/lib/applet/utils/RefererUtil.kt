/*
 * Lets a WebView load image and font resources itself, so each fetch carries the page's request
 * headers plus a Referer derived from basePath and the app info. The response is given CORS
 * headers. Its body is opened in the background on a shared cached thread pool, and readers block
 * until it is available. While basePath is empty, no Referer is built and no request is
 * intercepted.
 */
package com.syvonix.lib.applet.utils

import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.log.FLog
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.JvmStatic

object RefererUtil {
    /**
     * Created on first use and shared by every LazyUrlInputStream.
     */
    internal val threadPool: ExecutorService by lazy { Executors.newCachedThreadPool() }
    @JvmStatic
    @Volatile
    var basePath: String = ""

    @JvmStatic
    fun buildReferer(finAppInfo: FinAppInfo): String {
        // Example: basePath "base", appId "a1", type "release" and appVersion "7" give
        // "base/a1/7/view.html". Any other type puts "0" in the version slot.
        return if (basePath.isEmpty()) {
            ""
        } else {
            var appId = finAppInfo.appId
            if (appId.isNullOrEmpty()) appId = "tempAppid"
            val versionOrType = when (finAppInfo.appType) {
                "release" -> finAppInfo.appVersion
                else -> "0"
            }
            "$basePath/$appId/$versionOrType/view.html"
        }
    }

    @JvmStatic
    fun handleWebResourceResponse(finAppInfo: FinAppInfo, rq: WebResourceRequest?, url: String): WebResourceResponse? {
        if (basePath.isEmpty()) {
            return null
        }
        try {
            var headers: Map<String, String>? = null
            // Request headers are available only on API 21 and later. Below that, headers stay
            // null and only the URL suffix decides.
            val isImage = if (rq != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val requestHeaders = rq.requestHeaders
                headers = requestHeaders
                val accept = requestHeaders["Accept"]
                accept != null && (accept.contains("image/") || accept.contains("font/"))
            } else {
                false
            }
            // The suffix check ignores case.
            if (isImage || listOf(".jpg", ".png", ".jpeg", "", ".gif", "", "").any { url.endsWith(it, true) }) {
                // Opening does not connect yet; the connection is made when LazyUrlInputStream
                // asks for its stream.
                val urlConnection = URL(url).openConnection()
                applyHeaders(finAppInfo, urlConnection, headers ?: emptyMap())
                // The type is guessed from the URL's file name and may be null. The encoding is
                // left null.
                val contentType = URLConnection.guessContentTypeFromName(url)
                val lazyInputStream = LazyUrlInputStream(urlConnection)
                return WebResourceResponse(contentType, null, lazyInputStream).addCorsHeaders()
            }
        } catch (e: Exception) {
            FLog.e("RefererUtil", "handleWebResourceResponse error! url:$url", e)
        }
        return null
    }

    private fun applyHeaders(finAppInfo: FinAppInfo, urlConnection: URLConnection, headers: Map<String, String>) {
        // addRequestProperty appends, so a forwarded Referer header would sit alongside the built
        // one.
        headers.forEach { (key, value) -> urlConnection.addRequestProperty(key, value) }
        val buildReferer = buildReferer(finAppInfo)
        if (buildReferer.isNotEmpty()) {
            urlConnection.addRequestProperty("Referer", buildReferer)
        }
    }

    private fun WebResourceResponse.addCorsHeaders(): WebResourceResponse {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Existing response headers are kept, and the two CORS entries overwrite any with the
            // same keys.
            responseHeaders = (responseHeaders ?: mutableMapOf()).apply {
                put("Access-Control-Allow-Origin", "*")
                put("Access-Control-Allow-Headers", "Content-Type")
            }
        }
        return this
    }

    /**
     * InputStream whose underlying connection stream is opened by a background task at
     * construction. Every method forces the open if it has not happened yet, and rethrows the
     * recorded IOException if it failed.
     */
    class LazyUrlInputStream(private val urlConnection: URLConnection) : InputStream() {
        @Volatile
        private var inputStream: InputStream? = null

        @Volatile
        private var streamIOException: IOException? = null

        init {
            // Open the connection in the background; errors are kept for the first real access
            threadPool.submit(Runnable { getStream(silently = true) })
        }

        /**
         * Uses double-checked locking on the instance. The background call records errors
         * silently, while reader calls rethrow a recorded error instead of retrying.
         */
        private fun getStream(silently: Boolean = false): InputStream? {
            if (inputStream == null) {
                if (!silently) {
                    streamIOException?.let { throw it }
                }
                // Whichever thread arrives first opens the stream. The other one then finds it
                // already set inside the lock.
                synchronized(this@LazyUrlInputStream) {
                    if (inputStream == null) {
                        try {
                            inputStream = urlConnection.getInputStream()
                        } catch (e: IOException) {
                            streamIOException = e
                            if (!silently) {
                                throw e
                            }
                        }
                    }
                }
            }
            return inputStream
        }

        override fun read(): Int {
            // In non-silent mode getStream either returns the opened stream or throws, so the
            // non-null assertion holds in that case.
            return getStream(silently = false)!!.read()
        }

        override fun read(b: ByteArray?, off: Int, len: Int): Int {
            return getStream(silently = false)!!.read(b, off, len)
        }

        override fun available(): Int {
            return getStream(silently = false)!!.available()
        }

        override fun close() {
            // Closing before any read still waits for the connection to open, and then closes it.
            getStream(silently = false)!!.close()
        }

        override fun mark(readlimit: Int) {
            getStream(silently = false)!!.mark(readlimit)
        }

        override fun markSupported(): Boolean {
            return getStream(silently = false)!!.markSupported()
        }

        override fun read(b: ByteArray?): Int {
            return getStream(silently = false)!!.read(b)
        }

        override fun reset() {
            return getStream(silently = false)!!.reset()
        }

        override fun skip(n: Long): Long {
            return getStream(silently = false)!!.skip(n)
        }
    }
}
