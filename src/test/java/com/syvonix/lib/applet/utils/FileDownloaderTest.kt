/*
 * Checks the downloader against an HTTP server in the same process. It writes the response into
 * the named file, creating missing folders on the way, and yields null on a 404 status, a blank
 * URL or a null file name.
 */
package com.syvonix.lib.applet.utils

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileDownloaderTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Port 0 lets the system pick a free port, which base reads back. Every path gets its own path
     * echoed in the body, and only /gone answers with 404.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = "body of ${ex.requestURI.path}".toByteArray()
            ex.sendResponseHeaders(if (ex.requestURI.path == "/gone") 404 else 200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    @Test
    fun downloadsIntoTheNamedFile() {
        // The nested folder does not exist yet, so the download must create both levels before
        // writing a.png.
        val dir = File(tmp.root, "new/dir")
        val file = FileDownloader().download("$base/a.png", dir.path, "a.png")
        assertEquals(File(dir, "a.png"), file)
        assertEquals("body of /a.png", file!!.readText())
    }

    @Test
    fun failsOnAnErrorStatusOrAMissingArgument() {
        assertNull(FileDownloader().download("$base/gone", tmp.root.path, "g"))
        assertNull(FileDownloader().download(" ", tmp.root.path, "g"))
        assertNull(FileDownloader().download("$base/a", tmp.root.path, null))
    }
}
