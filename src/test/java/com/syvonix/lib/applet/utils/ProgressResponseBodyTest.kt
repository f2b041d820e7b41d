/*
 * Checks that ProgressResponseBody gives each byte the reader takes to the ChunkListener as well,
 * and that for an event stream the chunks follow the events and a null closes them.
 */
package com.syvonix.lib.applet.utils

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test

class ProgressResponseBodyTest {

    /**
     * A chunk without data is recorded as null.
     */
    private val chunks = mutableListOf<String?>()
    private val listener = object : ChunkListener {
        override fun onChunk(data: ByteArray?, contentLength: Long, done: Boolean) {
            chunks += data?.let { String(it) }
        }
    }

    private fun body(type: String, text: String) =
        ProgressResponseBody(ResponseBody.create(MediaType.parse(type), text), null, listener)

    @Test
    fun eachChunkOfABodyReadInPartsReachesTheListener() {
        // The text is 13,890 characters, so reads of 8,192 bytes take it in more than one part.
        val text = (0 until 3000).joinToString("") { "$it," }
        val source = body("text/plain", text).source()
        // The reader takes each part out of the buffer before the next one is read.
        val read = Buffer()
        val part = ByteArray(8192)
        while (true) {
            val n = source.read(part)
            if (n == -1) break
            read.write(part, 0, n)
        }
        assertEquals(text, read.readUtf8())
        assertEquals(text, chunks.filterNotNull().joinToString(""))
    }

    @Test
    fun anEventStreamReachesBothTheReaderAndTheListenerByEvent() {
        val text = "data: a\n\ndata: b\n\n"
        assertEquals(text, body("text/event-stream", text).source().readUtf8())
        // Each event arrives as its own chunk with its blank line, and a final null marks the end.
        assertEquals(listOf("data: a\n\n", "data: b\n\n", null), chunks)
    }
}
