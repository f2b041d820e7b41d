package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.webkit.WebResourceResponse

import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.codec.HexEncoder
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.lang.reflect.Constructor
import java.nio.charset.Charset
import java.util.HashMap
import java.util.zip.ZipFile

object FinFileResourceUtil {

    private const val TAG = "FinFileResourceUtil"

    /**
     * Prefix passed to getLocalFileAbsolutePath so that relative paths resolve as local applet
     * files.
     */
    const val SCHEME = "finfile://"

    /**
     * Scheme put on generated temp URLs; readZipEntry assumes the URL starts with a prefix of this
     * length.
     */
    const val FAKE_SCHEME = "https://"

    const val KEY_IDENTIFY_TYPE = "_type"

    const val VALUE_IDENTIFY_TYPE = "finfile"

    const val KEY_EVENT = "event"

    const val TEMP_FILE_CAMERA_FIX = "cameraframe.tmp"

    const val TEMP_FILE_AUDIO_FIX = "audioframe.tmp"

    /**
     * Resolved by reflection on first use and null when the class is absent; getFinFileResource
     * checks for null before readCompressedFile uses it.
     */
    private val brotliInputStreamConstructor by lazy {
        var constructor: Constructor<*>? = null
        try {
            val clazz = Class.forName("com.syvonix.mop.plugins.externallibs.brotli.dec.BrotliInputStream")
            constructor = clazz.getDeclaredConstructor(InputStream::class.java)
        } catch (e: ClassNotFoundException) {
            FLog.w(TAG, "读取br文件需要集成扩展SDK")
        }
        constructor
    }

    /**
     * Response headers can only be set from API 21 (LOLLIPOP), so on older devices the response
     * carries no CORS headers.
     */
    private fun addOriginAccess(webResourceResponse: WebResourceResponse) {
        val result = HashMap<String, String>()
        result["Access-Control-Allow-Origin"] = "*"
        result["Access-Control-Allow-Headers"] = "Content-Type"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webResourceResponse.setResponseHeaders(result)
        }
    }

    /**
     * Splits on both '/' and '\' so "a\..\b" is caught as well as "a/../b"; a null path counts as
     * having no parent segment.
     */
    private fun hasParentSegment(path: String?): Boolean {
        if (path == null) {
            return false
        }
        return path.split('/', '\\').any { it == ".." }
    }

    private fun onFrameRecorded(host: Host, uri: Uri): WebResourceResponse? {
        if (hasParentSegment(uri.host)) {
            return null
        }
        val file =
            File(
                host.appConfig.getLocalFileAbsolutePath(
                    host.activity,
                    "${SCHEME}temp/${uri.host}"
                )
            )
        if (!file.exists()) {
            return null
        }

        // A missing or non-numeric offset or frameSize gives null rather than a default.
        val offset = uri.getQueryParameter("offset")?.toLongOrNull() ?: return null
        val frameSize = uri.getQueryParameter("frameSize")?.toIntOrNull() ?: return null

        val fileIn = FileInputStream(file)
        // The buffer is always frameSize bytes; anything the single read does not fill stays zero.
        val data = ByteArray(frameSize)
        fileIn.skip(offset)
        fileIn.read(data)
        fileIn.close()
        val inputStream = ByteArrayInputStream(data)
        val response = WebResourceResponse("application/octet-stream", "binary", inputStream)
        addOriginAccess(response)
        return response
    }

    private fun readZipEntry(host: Host, url: String): WebResourceResponse? {
        val uri = Uri.parse(url)
        val filePath = url.substring(8, url.indexOf("?"))
        // Checked both raw and URL-decoded so an encoded "%2E%2E" segment is refused too.
        if (hasParentSegment(filePath) || hasParentSegment(Uri.decode(filePath))) {
            return null
        }
        val file = File(host.appConfig.getLocalFileAbsolutePath(host.activity, "$SCHEME$filePath"))
        val zipFile = ZipFile(file)
        val path = uri.getQueryParameter("path")
        val encoding = uri.getQueryParameter("encoding") ?: "binary"
        val position = uri.getQueryParameter("position")?.toIntOrNull() ?: 0
        // -1 means "no length given" and is replaced by the entry's full uncompressed size below.
        var length = uri.getQueryParameter("length")?.toIntOrNull() ?: -1
        val zipEntry = zipFile.getEntry(path)
        length = if (length == -1) zipEntry.size.toInt() else length
        val fileIn = zipFile.getInputStream(zipEntry)
        length = if (length == -1) zipEntry.size.toInt() else length
        val data = ByteArray(length)
        // position is an offset inside the decompressed entry, not inside the zip file.
        fileIn.skip(position.toLong())
        var readLength = 0
        var tempLength = 1
        val temp = ByteArray(1024)
        // Reads in chunks of at most 1024 bytes until length bytes arrive or the stream ends; e.g.
        // length 2500 asks for 1024, 1024, then 452. If the entry ends first, the rest of data
        // stays zero.
        while (tempLength != -1 && readLength < length) {
            tempLength = if (length - readLength > 1024) {
                fileIn.read(temp, 0, 1024)
            } else {
                fileIn.read(temp, 0, length - readLength)
            }
            if (tempLength != -1) {
                //写到缓存
                System.arraycopy(temp, 0, data, readLength, tempLength)
                readLength += tempLength
            }
        }
        fileIn.close()
        zipFile.close()
        val webResourceResponse: WebResourceResponse
        if (encoding == "binary") {
            val inputStream = ByteArrayInputStream(data)
            webResourceResponse = WebResourceResponse("application/octet-stream", "binary", inputStream)
        } else {
            // Text encodings are decoded with getCharset and the result is re-encoded as UTF-8
            // below; an encoding not listed here gives null.
            val stringData = when (encoding) {
                "utf8", "utf-8", "ascii", "latin1" -> String(data, getCharset(encoding) ?: return null)
                "base64" -> Base64.encodeToString(data, Base64.NO_WRAP)
                "ucs2", "ucs-2", "utf16le", "utf-16le" -> String(data, getCharset(encoding) ?: return null)
                "hex" -> HexEncoder.encode(data)
                else -> return null
            }
            val inputStream = ByteArrayInputStream(stringData.toByteArray())
            webResourceResponse = WebResourceResponse("text/plain", "UTF-8", inputStream)
        }
        addOriginAccess(webResourceResponse)

        return webResourceResponse
    }

    /**
     * Same byte-range read as onFrameRecorded, but taking the skip and length query parameters.
     */
    private fun cameraFrameListenerStart(host: Host, uri: Uri): WebResourceResponse? {
        if (hasParentSegment(uri.host)) {
            return null
        }
        val file =
            File(
                host.appConfig.getLocalFileAbsolutePath(
                    host.activity,
                    "${SCHEME}temp/${uri.host}"
                )
            )
        if (!file.exists()) {
            return null
        }

        val skip = uri.getQueryParameter("skip")?.toLongOrNull() ?: return null
        val length = uri.getQueryParameter("length")?.toIntOrNull() ?: return null
        val fileIn = FileInputStream(file)
        val data = ByteArray(length)
        fileIn.skip(skip)
        fileIn.read(data)
        fileIn.close()
        val inputStream = ByteArrayInputStream(data)
        val response = WebResourceResponse("application/octet-stream", "binary", inputStream)
        addOriginAccess(response)
        return response
    }

    private fun readCompressedFile(host: Host, uri: Uri): WebResourceResponse? {
        var subPath = uri.host + uri.path
        if (subPath.startsWith("finfile//")) {
            subPath = subPath.replaceFirst("finfile//", "finfile://")
        }
        if (hasParentSegment(subPath)) {
            FLog.e(TAG, "readCompressedFile invalid path! path:$subPath")
            return null
        }
        val path = host.appConfig.getLocalFileAbsolutePath(host.activity, subPath)
        val file = File(path)
        if (!file.exists()) {
            FLog.e(TAG, "readCompressedFile file not exists! path:$subPath")
            return null
        }
        // The file stream is wrapped in the reflected Brotli decoder, so the WebView receives
        // decompressed bytes.
        val webResourceResponse = WebResourceResponse(
            "application/octet-stream",
            "binary",
            brotliInputStreamConstructor?.newInstance(FileInputStream(file)) as InputStream?
        )
        addOriginAccess(webResourceResponse)
        return webResourceResponse
    }

    /**
     * Entry point for intercepted WebView requests; returns null for anything it does not handle,
     * and any exception from parsing or file access is caught and also gives null.
     */
    @JvmStatic
    fun getFinFileResource(host: Host, url: String?): WebResourceResponse? {
        try {
            if (url.isNullOrEmpty()) {
                return null
            }
            val uri = Uri.parse(url)
            // getQueryParameter is unsupported on opaque URIs such as "mailto:x", so those are
            // dropped first.
            if (uri.isOpaque) {
                return null
            }
            val type = uri.getQueryParameter(KEY_IDENTIFY_TYPE) ?: return null
            if (type != VALUE_IDENTIFY_TYPE) return null
            val event = uri.getQueryParameter(KEY_EVENT)
            return when (event) {
                "onFrameRecorded" -> onFrameRecorded(host, uri)
                "cameraFrameListenerStart" -> cameraFrameListenerStart(host, uri)
                "readCompressedFile" -> {
                    val compressionAlgorithm = uri.getQueryParameter("compressionAlgorithm") ?: return null
                    // Only Brotli ("br") is handled, and only when the decoder class was found.
                    if (compressionAlgorithm == "br" && brotliInputStreamConstructor != null) {
                        readCompressedFile(host, uri)
                    } else {
                        null
                    }
                }
                "readZipEntry" -> readZipEntry(host, url)
                else -> null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    @JvmStatic
    fun createTempUrl(file: File, vararg params: Pair<String, String>): String {
        val sb = StringBuilder()
            .append(FAKE_SCHEME)
            .append(file.name)
            .append("?")
            .append(KEY_IDENTIFY_TYPE)
            .append("=")
            .append(VALUE_IDENTIFY_TYPE)

        for (param in params) {
            sb.append("&${param.first}=${param.second}")
        }

        return sb.toString()
    }

    @JvmStatic
    fun getTempFinFile(context: Context, appConfig: AppConfig, fix: String): File {
        return File(AppletTempDirProvider.createByAppConfig(context, appConfig).dirForWrite, fix)
    }

    /**
     * Returns null for any other name, which makes readZipEntry answer null; every UTF-16 spelling
     * maps to little-endian.
     */
    fun getCharset(encoding: String): Charset? {
        return when (encoding) {
            "utf8", "utf-8", "ascii", "latin1" -> Charset.forName(encoding)
            "utf16le", "ucs2", "ucs-2", "utf-16le" -> Charsets.UTF_16LE
            else -> null
        }
    }
}
