/*
 * Converts between base64 image data URLs, Bitmaps and files. One check recognizes the data URL
 * prefix, and another strips it to the raw payload. A Bitmap can be encoded as PNG into a data
 * URL, and base64 text can be decoded into a file.
 */
package com.syvonix.lib.applet.utils

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

fun String?.isBase64ImageDataUrl(): Boolean {
    if (this.isNullOrBlank()) return false
    // Example: "data:image/png;base64,AAA" yields the prefix "data:image/png;", which passes. If
    // "base64," is absent, the whole string is tested and must end with ';'.
    return substringBefore("base64,").run {
        startsWith("data:image/") && endsWith(";")
    }
}

fun String?.extractBase64Data(): String {
    return if (isBase64ImageDataUrl()) {
        // The non-null assertion holds because the check above returns false for null.
        this!!.substringAfter(";base64,")
    } else {
        ""
    }
}

fun Bitmap?.encodeBitmapToDataUrl(): String? {
    if (this == null) return null
    var bitmapStream: ByteArrayOutputStream? = null
    try {
        bitmapStream = ByteArrayOutputStream()
        this.compress(Bitmap.CompressFormat.PNG, 100, bitmapStream)
        bitmapStream.flush()
        bitmapStream.close()
        val bitmapBytes = bitmapStream.toByteArray()
        return "data:image/jpg;base64,${Base64.encodeToString(bitmapBytes, Base64.DEFAULT)}"
    } catch (ex: IOException) {
        ex.printStackTrace()
    } finally {
        if (bitmapStream != null) {
            try {
                bitmapStream.flush()
                bitmapStream.close()
            } catch (ioe: IOException) {
                ioe.printStackTrace()
            }
        }
    }
    // Reached only when compression or stream handling throws IOException.
    return null
}

fun String?.saveBase64ToFile(saveFilePath: String?): File? {
    if (this.isNullOrBlank()) return null
    if (saveFilePath.isNullOrBlank()) return null
    val file = File(saveFilePath)
    var fos: FileOutputStream? = null
    try {
        if (!file.exists()) file.createNewFile()
        val bytes = Base64.decode(this, Base64.DEFAULT)
        fos = FileOutputStream(file)
        fos.write(bytes)
    } catch (ex: Exception) {
        ex.printStackTrace()
    } finally {
        fos.closeQuietly()
    }
    return file
}
