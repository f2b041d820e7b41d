/*
 * Downsamples an image file in two decode passes, stretches it to exactly the requested size, and
 * writes it in the given format and quality.
 */
package com.syvonix.lib.applet.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.FileOutputStream

/**
 * Returns the largest power of two for which both halved source dimensions, divided by it, still
 * reach the request. Example: 4000x3000 with a 1000x750 request halves to 2000x1500 and gives 4,
 * so the image decodes at 1000x750.
 */
fun calculateInSampleSize(
    options: BitmapFactory.Options,
    reqWidth: Int,
    reqHeight: Int
): Int {
    val outHeight = options.outHeight
    val outWidth = options.outWidth
    var inSampleSize = 1

    if (outHeight > reqHeight || outWidth > reqWidth) {
        val halfHeight = outHeight / 2
        val halfWidth = outWidth / 2

        while ((halfHeight / inSampleSize) >= reqHeight
            && (halfWidth / inSampleSize) >= reqWidth
        ) {
            inSampleSize *= 2
        }
    }

    return inSampleSize
}

fun compressBitmapToFile(
    srcFilePath: String,
    dstFilePath: String,
    width: Int,
    height: Int,
    compressFormat: Bitmap.CompressFormat,
    quality: Int
): Boolean {
    var result = false
    var outputStream: FileOutputStream? = null
    try {
        val options = BitmapFactory.Options()
        options.apply {
            inJustDecodeBounds = true
        }
        // This bounds-only pass fills only outWidth and outHeight and allocates no pixels.
        BitmapFactory.decodeFile(srcFilePath, options)

        options.inSampleSize = calculateInSampleSize(options, width, height)
        options.inJustDecodeBounds = false

        var bitmap = BitmapFactory.decodeFile(srcFilePath, options)
        // After the real decode, outWidth and outHeight hold the sampled size. Any mismatch is
        // stretched to exactly width by height, so the aspect ratio is not kept.
        if (width != options.outWidth || height != options.outHeight) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
        }

        outputStream = FileOutputStream(dstFilePath)
        bitmap.compress(compressFormat, quality, outputStream)
        outputStream.flush()

        result = true
    } catch (t: Throwable) {
        t.printStackTrace()
    } finally {
        outputStream.closeQuietly()
    }
    return result
}

/**
 * @return the nine values of the matrix: [scaleX, skewX, translateX, skewY, scaleY, translateY, ...]
 */
fun getMatrixValues(matrix: Matrix): FloatArray {
    val values = FloatArray(9)
    matrix.getValues(values)
    return values
}
