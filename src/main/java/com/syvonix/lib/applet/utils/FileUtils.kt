/*
 * File and content-uri helpers for the media and file APIs: copying, deleting, naming, typing and
 * saving files. Most failures become false or null rather than being thrown. MIME types come from
 * the extension for plain paths, from the content resolver for content uris, or from the first
 * bytes when the content is sniffed.
 */
package com.syvonix.lib.applet.utils

import android.content.ContentResolver
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.modules.provider.FinAppletFileProvider
import java.io.File

object FileUtils {
    @JvmStatic
    fun copyFile(srcPath: String, dstPath: String): Boolean = try {
        // Overwrites an existing target; any failure, such as a missing source or an unwritable
        // target, yields false.
        File(srcPath).copyTo(File(dstPath), true)
        true
    } catch (e: Exception) {
        false
    }

    /**
     * True only when nothing is left afterwards; a path that does not exist also counts as
     * deleted.
     */
    @JvmStatic
    fun deleteFileOrDir(path: String): Boolean = File(path).deleteRecursively()

    /**
     * The extension of [path] with its dot, such as ".mp4"; empty when it has none.
     */
    @JvmStatic
    fun getFileSuffix(path: String): String {
        // Only the last path segment is looked at, so "v1.2/readme" has no suffix, and a leading
        // dot as in ".nomedia" is not an extension; "a/b.tar.gz" gives ".gz".
        val name = path.substringAfterLast('/')
        return if (name.lastIndexOf('.') > 0) "." + name.substringAfterLast('.') else ""
    }

    /**
     * The MIME type of the extension of a url or path, without its query or fragment.
     */
    @JvmStatic
    fun getMimeTypeFromUrl(url: String?): String? {
        val suffix = getFileSuffix(url.orEmpty().substringBefore('?').substringBefore('#'))
        if (suffix.isEmpty()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix.substring(1).lowercase())
    }

    @JvmStatic
    fun getMimeTypeFromUri(context: Context, uri: Uri): String? =
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) context.contentResolver.getType(uri)
        else getMimeTypeFromUrl(uri.path)

    /**
     * The MIME type that the first bytes of the content tell, for the image and video formats
     * that the media pickers handle; null for any other content.
     */
    @JvmStatic
    fun getFileTypeFromUri(context: Context, uri: Uri): String? {
        val head = ByteArray(12)
        // A missing stream gives null, and so do fewer than 12 bytes read, since the checks below
        // index up to byte 11.
        val read = context.contentResolver.openInputStream(uri)?.use { it.read(head) } ?: return null
        if (read < 12) return null
        // ISO-8859-1 maps each byte to one char, so string positions match byte positions.
        val text = String(head, Charsets.ISO_8859_1)
        return when {
            head[0] == 0xFF.toByte() && head[1] == 0xD8.toByte() -> "image/jpeg"
            text.startsWith("\u0089PNG") -> "image/png"
            isGif(head) -> "image/gif"
            text.startsWith("BM") -> "image/bmp"
            // A RIFF file counts as WebP only when bytes 8 to 11 say so.
            text.startsWith("RIFF") && text.endsWith("WEBP") -> "image/webp"
            // Any content with "ftyp" at bytes 4 to 7 is reported as video/mp4.
            text.substring(4, 8) == "ftyp" -> "video/mp4"
            else -> null
        }
    }

    @JvmStatic
    fun getPathFromUri(context: Context, uri: Uri): String? {
        // Non-content uris, such as file uris, already carry the path.
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return uri.path
        @Suppress("DEPRECATION")
        val column = MediaStore.MediaColumns.DATA
        // A failed query, no row or a null column all fall back to the uri's own path.
        return try {
            context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(column)) else null
            }
        } catch (e: Exception) {
            null
        } ?: uri.path
    }

    @JvmStatic
    fun getProviderUri(context: Context, file: File): Uri = FinAppletFileProvider.getFileUri(context, file)

    @JvmStatic
    fun isBmpFile(path: String): Boolean = try {
        File(path).inputStream().use { it.read() == 'B'.code && it.read() == 'M'.code }
    } catch (e: Exception) {
        false
    }

    @JvmStatic
    fun isGif(bytes: ByteArray?): Boolean =
        bytes != null && bytes.size >= 4 && String(bytes, 0, 4, Charsets.ISO_8859_1) == "GIF8"

    @JvmStatic
    fun queryDisplayName(context: Context, uri: Uri): String? = try {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    } catch (e: Exception) {
        null
    }

    @JvmStatic
    fun readFileToString(file: File): String? = try {
        file.readText()
    } catch (e: Exception) {
        null
    }

    /**
     * Copies [file] to [name] in [dir] and hands it to the media scanner; its path, or null when
     * the copy fails.
     */
    @JvmStatic
    fun saveFile(context: Context, file: File, dir: File, name: String, mimeType: String?): String? {
        val target = File(dir, name)
        if (!copyFile(file.absolutePath, target.absolutePath)) return null
        // Lets the media store index the copy; the scan runs without waiting and has no completion
        // callback.
        MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf(mimeType), null)
        return target.absolutePath
    }

    @JvmStatic
    fun toUriString(file: File): String = Uri.fromFile(file).toString()
}
