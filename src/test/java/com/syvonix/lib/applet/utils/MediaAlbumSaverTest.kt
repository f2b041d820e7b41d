/*
 * Checks how files and bitmaps are written to the media store through Robolectric's shadow content
 * resolver. The resolver records every insert and update and hands out the output streams
 * registered for the URIs the saver writes to. Each test first registers a stream for every URI
 * its saves will get. It then reads back the inserted column values, the bytes written and the
 * final pending flag.
 */
package com.syvonix.lib.applet.utils

import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore.MediaColumns
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaAlbumSaverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val resolver = shadowOf(context.contentResolver)

    /**
     * Values of the newest insert, so each assertion reads the save that was just made.
     */
    private fun inserted(): ContentValues = resolver.insertStatements.last().contentValues

    /**
     * Registers one stream per expected image save, under ids 1 upward, so the list index follows
     * the order of the saves.
     */
    private fun images(count: Int) = (1..count).map { ByteArrayOutputStream().also { out ->
        resolver.registerOutputStream(Uri.parse("content://media/external_primary/images/media/$it"), out) } }

    @Test
    fun copiesAFileIntoTheAlbumAndPublishesIt() {
        val out = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("content://media/external_primary/video/media/1"), out)
        val file = File(context.cacheDir, "Clip.MP4").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        // With both nulls, the file's own name becomes the display name. The last argument lands
        // under Pictures even for a video.
        val uri = file.copyToAlbum(context, MediaType.VIDEO, null, null, "sub")

        assertEquals("content://media/external_primary/video/media/1", uri.toString())
        assertArrayEquals(byteArrayOf(1, 2, 3), out.toByteArray())
        // The MIME type follows the suffix whatever its case, so .MP4 gives video/mp4.
        assertEquals("video/mp4", inserted().getAsString(MediaColumns.MIME_TYPE))
        assertEquals("Clip.MP4", inserted().getAsString(MediaColumns.DISPLAY_NAME))
        assertEquals("Pictures/sub", inserted().getAsString(MediaColumns.RELATIVE_PATH))
        // The last update sets IS_PENDING to 0, the step that publishes the entry once the bytes
        // are copied.
        assertEquals(0, resolver.updateStatements.last().contentValues.getAsInteger(MediaColumns.IS_PENDING))
    }

    @Test
    fun mimeTypesFollowTheSuffixAndMissingFilesAreNotSaved() {
        images(2)
        // .BMP maps to image/bmp, and the name argument replaces the file name as the display
        // name.
        File(context.cacheDir, "a.BMP").apply { writeText("x") }.copyToAlbum(context, name = "b")
        assertEquals("image/bmp", inserted().getAsString(MediaColumns.MIME_TYPE))
        assertEquals("b", inserted().getAsString(MediaColumns.DISPLAY_NAME))
        // A file name without a suffix falls back to image/png.
        File(context.cacheDir, "plain").apply { writeText("x") }.copyToAlbum(context)
        assertEquals("image/png", inserted().getAsString(MediaColumns.MIME_TYPE))

        val count = resolver.insertStatements.size
        // A file that does not exist yields null before anything is inserted, so the insert count
        // stays the same.
        assertNull(File(context.cacheDir, "none.png").copyToAlbum(context))
        assertEquals(count, resolver.insertStatements.size)
    }

    @Test
    fun bitmapIsEncodedAfterItsName() {
        val out = images(2)
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        // shot.JPG is encoded as JPEG, whose data starts with 0xFF. The given folder is used as
        // the relative path as it stands.
        MediaAlbumSaver.saveBitmapToAlbum(bitmap, context, "shot.JPG", "DCIM", null, 80)
        assertEquals("image/jpeg", inserted().getAsString(MediaColumns.MIME_TYPE))
        assertEquals(0xFF.toByte(), out[0].toByteArray()[0])
        assertEquals("DCIM", inserted().getAsString(MediaColumns.RELATIVE_PATH))
        // A name without a suffix is saved as PNG, whose signature starts with 0x89, into the
        // second registered stream.
        bitmap.saveToAlbum(context, "shot", null)
        assertEquals("image/png", inserted().getAsString(MediaColumns.MIME_TYPE))
        assertEquals(0x89.toByte(), out[1].toByteArray()[0])
    }
}
