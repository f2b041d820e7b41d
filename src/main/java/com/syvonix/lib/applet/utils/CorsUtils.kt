/*
 * Builds a WebView resource response for font and image URLs that adds permissive CORS headers.
 * The body is fetched lazily from the original URL. Other URLs, older Android versions and any
 * thrown exception yield null.
 */
package com.syvonix.lib.applet.utils

import android.os.Build
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.modules.log.FLog
import java.net.URL
import java.util.regex.Pattern

object CorsUtils {

    private fun isFontFile(path: String): Boolean {
        return path.endsWith(".ttf", true)
                || path.endsWith(".otf", true)
                || path.endsWith("woff", true)
                || path.endsWith("woff2", true)
    }

    private fun isFontOrImageMimeType(mimeType: String?): Boolean {
        if (mimeType == null) return false
        return Pattern
            .compile("^(image/.*\$|font/.*|application/.*font.*)")
            .matcher(mimeType)
            .matches()
    }

    @JvmStatic
    fun createCorsResponse(url: String): WebResourceResponse? {
        // WebResourceResponse header setters need API 21, hence the early null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null

        try {
            val uri = URL(url)
            val path = uri.path
            val mimeType = FileUtils.getMimeTypeFromUrl(path)
            // A URL passes if either its path extension or its MIME type marks it as a font or
            // image.
            if (!isFontFile(path) && !isFontOrImageMimeType(mimeType)) return null
            val connection = uri.openConnection()
            val urlInputStream = RefererUtil.LazyUrlInputStream(connection)
            val response = WebResourceResponse(mimeType, null, urlInputStream).apply {
                //从响应头开始
                val sHead = getResponseHeaders() ?: linkedMapOf()
                sHead["Access-Control-Allow-Origin"] = "*"
                sHead["Access-Control-Allow-Headers"] = "Content-Type"
                setResponseHeaders(sHead)
            }
            return response

        } catch (error: Exception) {
            // Malformed URLs and connection errors are logged and turned into null.
            FLog.e("CORSUtils", "interceptRequestForCORS error! url:${url}", error)
            return null
        }
    }

}
