/*
 * Downloads a URL with a blocking OkHttp call and streams the response body into a file inside a
 * given folder. One lazily built client per instance serves every download call. download blocks
 * its calling thread until the whole body is written or the attempt fails.
 */
package com.syvonix.lib.applet.utils

import okhttp3.OkHttpClient
import okhttp3.Request
import com.syvonix.lib.applet.modules.ext.OkHttpClientDelegate
import com.syvonix.lib.applet.modules.log.FLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

class FileDownloader {

    companion object{
        private const val TAG = "FileDownloader"
    }

    /**
     * Built on the first download and reused by later calls on this instance; the 100-second
     * timeouts are set before the builder passes through OkHttpClientDelegate.
     */
    private val client by lazy {
        val client = OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
        OkHttpClientDelegate.okHttpClientBuild(client)
            .build()
    }

    /**
     * Returns the file only when url, path and name are non-blank, the body was copied without an
     * IOException, and the response status is 200. Otherwise it returns null.
     */
    fun download(url: String?, path: String?, name: String?): File?{
        if (url.isNullOrBlank()){
            FLog.d(TAG, "Url is ${url}")
            return null
        }
        if (path.isNullOrBlank()){
            FLog.d(TAG, "File path is ${path}")
            return null
        }
        if (name.isNullOrBlank()){
            FLog.d(TAG, "File name is ${name}")
            return null
        }
        val request = Request.Builder().url(url).build()
        // Runs synchronously, so the calling thread waits for the headers here and for the body in
        // the copy loop below.
        val response = client.newCall(request).execute()
        val statusCode = response.code()
        FLog.d(TAG, "statusCode : $statusCode")
        if (statusCode != 200) {
            FLog.d(TAG, response.message() ?: "")
            response.close()
            return null
        }
        val folder = File(path)
        // mkdirs also creates missing parent folders, so a nested path like a/b/c works when only
        // a exists.
        if (!folder.exists()){
            try {
                folder.mkdirs()
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        var file: File? = null
        try {
            inputStream = response.body()!!.byteStream()
            file = File(path, name)
            outputStream = FileOutputStream(file)
            // Copies through a 4 KB buffer, and read returns -1 only at end of stream. For a
            // 10,000-byte body, the loop ends once the reads total 10,000 bytes and the next read
            // returns -1.
            val data = ByteArray(1024 * 4)
            var count = 0
            count = inputStream.read(data)
            while (count >= 0) {
                outputStream.write(data, 0, count)
                count = inputStream.read(data)
            }
            outputStream.flush()
        } catch (e: IOException) {
            e.printStackTrace()
            file = null
        } finally {
            // Runs on success and on IOException, so both streams are closed either way.
            IoUtils.closeQuietly(inputStream, outputStream)
        }
        // The status was checked before the body was written, so only a 200 response reaches
        // the file.
        if (file == null) {
            FLog.d(TAG, "File is null")
        }
        return file
    }
}
