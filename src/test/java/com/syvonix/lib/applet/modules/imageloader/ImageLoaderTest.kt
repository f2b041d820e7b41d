/*
 * Runs ImageLoader against a local HTTP server to check memory and disk caching, a single download
 * shared by concurrent callers, failures, and base64 data URLs. The server counts every request in
 * hits and waits 100 ms before answering; any path ending in /gone gets a 404 with a JSON body.
 * Results collects the loader's answers from any thread, and await polls until enough have
 * arrived, idling the main looper so callbacks posted there can run.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap
import android.os.Looper
import android.util.Base64
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageLoaderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val loader = ImageLoader.get(context)
    private val hits = AtomicInteger()
    /**
     * A real 3x2 PNG, so a decoded width of 3 shows the bitmap came from this server.
     */
    private val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    /**
     * Port 0 lets the system choose a free port, read back through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            hits.incrementAndGet()
            // The delay keeps the first download in flight while a second load of the same URL is
            // made.
            Thread.sleep(100)
            val gone = ex.requestURI.path.endsWith("/gone")
            val body = if (gone) """{"error":"gone"}""".toByteArray() else png
            ex.sendResponseHeaders(if (gone) 404 else 200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * Each test gets a new port and a nanoTime prefix, so its URLs differ from any that an earlier
     * test loaded.
     */
    private val base = "http://127.0.0.1:${server.address.port}/${System.nanoTime()}"

    @After
    fun stop() = server.stop(0)

    /** Collects what the loader answers, idling the main looper while it waits. */
    private class Results : FileCallback, BitmapCallback {
        // Written from loader threads and read by the test thread, so every change goes through
        // synchronized.
        val values = mutableListOf<Any?>()
        override fun onLoadSuccess(r: File) { synchronized(values) { values += r } }
        override fun onLoadSuccess(r: Bitmap) { synchronized(values) { values += r } }
        // A failure is stored as null so it still counts toward await's total.
        override fun onLoadFailure() { synchronized(values) { values += null } }
        // Tries up to 1000 times, 10 ms apart, about 10 seconds in all, before failing.
        fun await(count: Int = 1): List<Any?> {
            repeat(1000) {
                if (synchronized(values) { values.size } >= count) return values
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            throw AssertionError("no answer")
        }
    }

    @Test
    fun loadsAnImageOnceThenFromMemory() {
        val bitmaps = Results()
        val callback: BitmapCallback = bitmaps
        loader.load("$base/a.png", callback)
        // await returns after the first answer, which must be the decoded bitmap.
        val first = bitmaps.await().single() as Bitmap
        assertEquals(3, first.width)
        // The download is also written to the disk cache file for this URL.
        assertTrue(loader.getDiskCacheFile("$base/a.png").exists())
        loader.load("$base/a.png", callback)
        // The second load is answered at once, with no waiting, and the server still saw only one
        // request, so it came from memory.
        assertEquals(2, bitmaps.values.size)
        assertEquals(1, hits.get())
    }

    @Test
    fun sameUrlIsDownloadedOnceForEveryCaller() {
        val results = Results()
        // Both loads start before the first download finishes, so the loader must answer both from
        // one request.
        repeat(2) { loader.load("$base/b.png", results as FileCallback) }
        val got = results.await(2)
        assertArrayEquals(png, (got[0] as File).readBytes())
        // Both callers are given the same cache file.
        assertEquals(got[0], got[1])
        assertEquals(1, hits.get())
    }

    @Test
    fun failedDownloadsAndMissingFilesFail() {
        val results = Results()
        // A 404 reply, a file path that does not exist and a blank string each end in
        // onLoadFailure.
        loader.loadWithReferer("$base/gone", null, results as FileCallback)
        loader.load(File(context.cacheDir, "none.png").path, results as FileCallback)
        loader.load(" ", results as FileCallback)
        assertEquals(listOf(null, null, null), results.await(3))
    }

    @Test
    fun base64ImagesAreDecodedIntoTheirCacheFile() {
        // NO_WRAP keeps the base64 on one line, as a data URL needs.
        val url = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)
        val results = Results()
        loader.load(url, results as FileCallback)
        val file = results.await().single()
        assertArrayEquals(png, (file as File).readBytes())
        // The decoded bytes are written to the very file that getDiskCacheFile names for the data
        // URL.
        assertEquals(loader.getDiskCacheFile(url), file)
    }
}
