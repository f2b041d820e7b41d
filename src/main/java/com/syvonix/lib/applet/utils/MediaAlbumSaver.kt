/*
 * Saves files, input streams and bitmaps into the shared media store as images or videos. Each
 * path first inserts a row through insertImageItem or insertVideoItem, then writes bytes through
 * openOutputStream, then calls finalizeMediaEntry. On API 29 and later the row is inserted pending
 * under a relative path, and finalizing clears the pending flag. On older versions a file under
 * the public Pictures folder is chosen and renamed with "(n)" to avoid clashes, then finalizing
 * writes its size and broadcasts a media scan. Failed inserts or streams give null.
 */
package com.syvonix.lib.applet.utils

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.syvonix.lib.applet.modules.ext.isNotNullOrBlank
import com.syvonix.lib.applet.modules.log.FLog
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream

/**
 * Top-level folder for RELATIVE_PATH when rootDirectory is null or blank; the pre-Q branches below
 * declare a local File of the same name that hides it.
 */
private val picturesDirectory: String = Environment.DIRECTORY_PICTURES

// 拷贝sdcard路径
fun File.copyToAlbum(
    context: Context,
    mediaType: MediaType? = null,
    name: String? = null,
    rootDirectory: String? = null,
    subDirectory: String? = null
): Uri? {
    // Missing or unreadable files return null before any media row is created.
    if (!canRead() || !exists()) {
        FLog.w("MediaExt", "check: read file error: $this")
        return null
    }

    // With no type given, the file is saved as an image, even one with a video suffix.
    val type = mediaType ?: MediaType.IMAGE

    val mime = when (type) {
        MediaType.IMAGE -> imageMimeType(this)
        MediaType.VIDEO -> videoMimeType(this)
    }

    // The display name keeps the source's suffix, and the MIME type comes from that suffix.
    val displayName = name ?: this.name

    FileInputStream(this).use {
        return it.writeToAlbum(context, type, mime, displayName, rootDirectory, subDirectory)
    }
}

// 拷贝inputStream
fun InputStream.writeToAlbum(
    context: Context,
    type: MediaType,
    mimeType: String,
    fileName: String,
    rootDirectory: String?,
    subDirectory: String?
): Uri? {
    val contentResolver = context.contentResolver

    val fileHolder = FileHolder()

    // Both insert functions return the new row's content Uri, or null if no row could be made.
    val uri = if (type == MediaType.IMAGE) insertImageItem(
        contentResolver,
        fileName,
        mimeType,
        rootDirectory,
        subDirectory,
        fileHolder
    ) else insertVideoItem(
        contentResolver,
        fileName,
        mimeType,
        rootDirectory,
        subDirectory,
        fileHolder
    )

    if (uri == null) {
        FLog.w("MediaExt", "insert: error: uri == null")
        return null
    }

    // If the stream can't be opened, the function returns null, and finalizeMediaEntry is not
    // called for the inserted row.
    openOutputStream(uri, contentResolver)?.use { outputStream ->
        use { inputStream ->
            inputStream.copyTo(outputStream)
            // Finalizing runs only after copyTo has returned, so on Q and later the item is marked
            // ready only after all bytes are written.
            finalizeMediaEntry(uri, context, type, contentResolver, fileHolder.file)
        }
        return uri
    }

    return null
}

/**
 * The name that callers outside this file use for [saveToAlbum].
 */
object MediaAlbumSaver {
    fun saveBitmapToAlbum(
        bitmap: Bitmap,
        context: Context,
        fileName: String,
        rootDirectory: String?,
        subDirectory: String?,
        quality: Int
    ): Uri? = bitmap.saveToAlbum(context, fileName, rootDirectory, subDirectory, quality)
}

/**
 * Encodes the bitmap directly into a new image row named fileName. The quality value goes to
 * compress, which ignores it for PNG.
 */
fun Bitmap.saveToAlbum(
    context: Context,
    fileName: String,
    rootDirectory: String?,
    subDirectory: String? = null,
    quality: Int = 75
): Uri? {
    // Matching ignores case, so "Photo.JPG" gives "jpg", image/jpeg and JPEG output. Any other suffix,
    // including none, is encoded as PNG.
    val extension = when {
        fileName.endsWith(".jpg", true) -> "jpg"
        fileName.endsWith(".jpeg", true) -> "jpeg"
        fileName.endsWith(".webp", true) -> "webp"
        else -> "png"
    }
    // The template already gives image/jpeg for "jpeg", image/webp and image/png, so only "jpg"
    // needs a special case.
    val mimeType = if (extension == "jpg") "image/jpeg" else "image/$extension"
    val compressFormat = when (extension) {
        "jpg", "jpeg" -> Bitmap.CompressFormat.JPEG
        "webp" -> Bitmap.CompressFormat.WEBP
        else -> Bitmap.CompressFormat.PNG
    }
    val contentResolver = context.contentResolver

    val fileHolder = FileHolder()

    val uri = insertImageItem(
        contentResolver, fileName, mimeType, rootDirectory, subDirectory, fileHolder
    )

    if (uri == null) {
        FLog.w("MediaExt", "insert: error: uri == null")
        return null
    }

    openOutputStream(uri, contentResolver)?.use {
        compress(compressFormat, quality, it)
        finalizeMediaEntry(uri, context, MediaType.IMAGE, contentResolver, fileHolder.file)
        return uri
    }

    return null
}

/**
 * Maps the lowercase suffix to a MIME type. For example, "Clip.HEIC" gives ".heic" and then
 * image/heic. A name with no dot gives image/png.
 */
private fun imageMimeType(file: File): String {
    val extension = getFileExtension(file)
    return when (extension) {
        ".png" -> "image/png"
        ".jpg",
        ".jpeg" -> "image/jpeg"
        ".webp" -> "image/webp"
        ".gif" -> "image/gif"
        else -> "image/${extension?.replace(".", "") ?: "png"}"
    }
}

/**
 * Same rule for videos: "a.MOV" gives video/mov, and a name with no dot gives video/mp4.
 */
private fun videoMimeType(file: File): String {
    val extension = getFileExtension(file)
    return when (extension) {
        ".mp4" -> "video/mp4"
        else -> "video/${extension?.replace(".", "") ?: "mp4"}"
    }
}

/**
 * Creates the image row. fileHolder receives the chosen file only on the pre-Q path, where
 * finalizeMediaEntry reads its size.
 */
private fun insertImageItem(
    resolver: ContentResolver,
    name: String,
    mime: String,
    rootDirectory: String?,
    subDirectory: String?,
    fileHolder: FileHolder?
): Uri? {
    val contentValues =
        ContentValues().apply {
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            // Dividing by 1000 gives seconds, the unit of DATE_ADDED and DATE_MODIFIED. Both
            // columns get the same value.
            val date = System.currentTimeMillis() / 1000
            put(MediaStore.Images.Media.DATE_ADDED, date)
            put(MediaStore.Images.Media.DATE_MODIFIED, date)
        }
    val uri: Uri?
    val directory = if (rootDirectory.isNotNullOrBlank()) rootDirectory!! else picturesDirectory
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // For example, a null root and subDirectory "Shots" give "Pictures/Shots".
        val relativePath = if (subDirectory != null) "$directory/$subDirectory" else directory
        contentValues.apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
            // A pending item stays hidden from other apps until finalizeMediaEntry sets IS_PENDING
            // to 0.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        uri = resolver.insert(
            MediaStore.Images.Media.getContentUri("external_primary"),
            contentValues
        )

        return uri
    } else {
        val picturesDirectory =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        var directoryFile = picturesDirectory
        if (subDirectory != null) {
            directoryFile = File(picturesDirectory, subDirectory)
        }

        // exists is checked first because mkdirs returns false for a folder that is already there.
        if (!directoryFile.exists() && !directoryFile.mkdirs()) {
            FLog.e("MediaExt", "save: error: can't create Pictures directory")
            return null
        } else {
            var file: File
            file = File(directoryFile, name)
            if (file.extension.isEmpty()) {
                // A name without a suffix takes the MIME subtype, so "shot" with image/png becomes
                // "shot.png".
                file = File(directoryFile, "$name.${mime.substring(mime.indexOf("/") + 1)}")
            }
            //重复添加文件
            var duplicateIndex = 1
            val fileName = file.nameWithoutExtension
            val fileExtension = file.extension
            // A clash means the file exists or a row already has this path. The loop then tries
            // "shot(1).png", "shot(2).png" and so on until neither holds.
            var uriCopy = queryImageUri(resolver, file.absolutePath)

            while (uriCopy != null) {
                file = File(directoryFile, "$fileName(${duplicateIndex++}).$fileExtension")
                uriCopy = queryImageUri(resolver, file.absolutePath)
            }

            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
            val absolutePath = file.absolutePath
            FLog.v("MediaExt", "save file: $absolutePath")
            // Before Q, the DATA column names the absolute file path that the row points to.
            contentValues.put(MediaStore.Images.Media.DATA, absolutePath)

            fileHolder?.file = file

            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

            return uri
        }
    }
}

/**
 * Mirrors insertImageItem, using video columns, the video collection and queryVideoUri for clash
 * checks. Without a root, the relative path still starts from the Pictures folder.
 */
private fun insertVideoItem(
    resolver: ContentResolver,
    name: String,
    mime: String,
    rootDirectory: String?,
    subDirectory: String?,
    fileHolder: FileHolder?
): Uri? {
    val contentValues =
        ContentValues().apply {
            put(MediaStore.Video.Media.MIME_TYPE, mime)
            val date = System.currentTimeMillis() / 1000
            put(MediaStore.Video.Media.DATE_ADDED, date)
            put(MediaStore.Video.Media.DATE_MODIFIED, date)
        }
    val uri: Uri?
    val directory = if (rootDirectory.isNotNullOrBlank()) rootDirectory!! else picturesDirectory
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val relativePath = if (subDirectory != null) "$directory/$subDirectory" else directory
        contentValues.apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, name)
            put(MediaStore.Video.Media.RELATIVE_PATH, relativePath)
            put(MediaStore.Video.Media.IS_PENDING, 1)
        }
        uri = resolver.insert(
            MediaStore.Video.Media.getContentUri("external_primary"),
            contentValues
        )
        return uri
    } else {
        val picturesDirectory =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        var directoryFile = picturesDirectory
        if (subDirectory != null) {
            directoryFile = File(picturesDirectory, subDirectory)
        }

        if (!directoryFile.exists() && !directoryFile.mkdirs()) {
            FLog.e("MediaExt", "save: error: can't create Pictures directory")
            return null
        } else {
            var file: File
            file = File(directoryFile, name)
            if (file.extension.isEmpty()) {
                file = File(directoryFile, "$name.${mime.substring(mime.indexOf("/") + 1)}")
            }

            //重复添加文件
            var duplicateIndex = 1
            val fileName = file.nameWithoutExtension
            val fileExtension = file.extension
            var uriCopy = queryVideoUri(resolver, file.absolutePath)

            while (uriCopy != null) {
                file = File(directoryFile, "$fileName(${duplicateIndex++}).$fileExtension")
                uriCopy = queryVideoUri(resolver, file.absolutePath)
            }

            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
            val absolutePath = file.absolutePath
            FLog.v("MediaExt", "save file: $absolutePath")
            contentValues.put(MediaStore.Video.Media.DATA, absolutePath)

            fileHolder?.file = file

            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)

            return uri
        }
    }
}

/**
 * Before Q, this stores the file size when a file is known and broadcasts a media scan with the
 * content Uri. From Q on, it clears IS_PENDING. The Images column names are shared media column
 * names, so they also fit video rows.
 */
private fun finalizeMediaEntry(
    uri: Uri,
    context: Context,
    mediaType: MediaType,
    contentResolver: ContentResolver,
    file: File?
) {
    val contentValues = ContentValues()

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

        if (file != null) {
            val compatFileSize = file.length()
            contentValues.put(MediaStore.Images.Media.SIZE, compatFileSize)
        }

        contentResolver.update(uri, contentValues, null, null)
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
    } else {
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
        contentResolver.update(uri, contentValues, null, null)
    }
}

/**
 * Returns the lowercase suffix after the last dot, with the dot included. "a.tar.gz" gives ".gz",
 * and a name with no dot gives null.
 */
private fun getFileExtension(file: File): String? {
    val name = file.name.lowercase()
    val index = name.lastIndexOf('.')
    return if (index < 0) {
        null
    } else {
        name.substring(index)
    }
}

/**
 * From Q on, this returns null at once, so no renaming happens there. Before Q, a readable file on
 * disk counts as a clash and is returned as a file Uri. Otherwise, the content Uri of the first
 * row whose DATA equals the path is returned.
 */
private fun queryImageUri(resolver: ContentResolver, path: String): Uri? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        return null
    }
    val exists = File(path).let {
        it.canRead() && it.exists()
    }
    if (exists) {
        FLog.v("MediaExt", "query: path: $path exists")
        return Uri.fromFile(File(path))
    }
    val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val query =
        resolver.query(
            collection,
            arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA),
            "${MediaStore.Images.Media.DATA} == ?",
            arrayOf(path),
            null
        ) ?: return null
    query.use {
        while (it.moveToNext()) {
            val id =
                it.getLong(it.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
            val uri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                id
            )
            FLog.v("MediaExt", "query: path: $path exists uri: $uri")
            return uri
        }
    }
    return null
}

/**
 * Same clash check as queryImageUri, run against the video collection.
 */
private fun queryVideoUri(resolver: ContentResolver, path: String): Uri? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        return null
    }
    val exists = File(path).let {
        it.canRead() && it.exists()
    }
    if (exists) {
        FLog.v("MediaExt", "query: path: $path exists")
        return Uri.fromFile(File(path))
    }
    val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    val query =
        resolver.query(
            collection,
            arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA),
            "${MediaStore.Video.Media.DATA} == ?",
            arrayOf(path),
            null
        ) ?: return null
    query.use {
        while (it.moveToNext()) {
            val id =
                it.getLong(it.getColumnIndexOrThrow(MediaStore.Video.Media._ID))
            val uri = ContentUris.withAppendedId(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                id
            )
            FLog.v("MediaExt", "query: path: $path exists uri: $uri")
            return uri
        }
    }
    return null
}

/**
 * Only FileNotFoundException becomes null. Any other exception from the resolver reaches the
 * caller.
 */
private fun openOutputStream(uri: Uri, resolver: ContentResolver): OutputStream? {
    return try {
        resolver.openOutputStream(uri)
    } catch (e: FileNotFoundException) {
        FLog.e("MediaExt", "save: open stream error: $e")
        null
    }
}
