/*
 * Counts upload bytes for OkHttp by placing a forwarding sink between the wrapped request body and
 * the connection's sink.
 */
package com.syvonix.lib.applet.utils

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink

/**
 * Wraps a request body and reports cumulative bytes to the listener as they pass into the sink.
 * contentType() and contentLength() forward to the wrapped body.
 */
internal class ProgressRequestBody(
    private val requestBody: RequestBody,
    private val progressListener: ProgressListener
) : RequestBody() {

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    override fun contentLength(): Long {
        return requestBody.contentLength()
    }

    override fun writeTo(sink: BufferedSink) {
        // Each writeTo call gets a new counting sink, so a retried upload counts again from zero.
        val bufferedSink = Okio.buffer(wrapSink(sink as Sink))

        requestBody.writeTo(bufferedSink)

        // Pushes the bytes still held in the buffer through the counting sink; without it the
        // final progress call would be missed.
        bufferedSink.flush()
    }

    private fun wrapSink(sink: Sink): Sink {
        return object : ForwardingSink(sink) {

            private var totalBytes: Long = 0
            private var bytesWritten: Long = 0

            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                // The total is read on the first write. For a 10,000-byte body written as 6,000
                // then 4,000 bytes, the listener gets (6000, 10000, false) and then (10000, 10000,
                // true).
                if (totalBytes == 0L) {
                    totalBytes = this@ProgressRequestBody.contentLength()
                }
                bytesWritten += byteCount
                progressListener.onProgress(bytesWritten, totalBytes, bytesWritten == totalBytes)
            }
        }
    }
}
