/*
 * Wraps an OkHttp response body. Length and type are delegated to it, but its source is replaced
 * by a forwarding source. Every read reports the cumulative byte count to the progress listener.
 * When a chunk listener is set, each read also hands it the newly read bytes. For event-stream
 * content, those bytes are instead buffered and cut at line delimiters. Callbacks fire only for
 * data read through source().
 */
package com.syvonix.lib.applet.utils

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ByteString
import okio.ForwardingSource
import okio.Okio
import okio.Source

class ProgressResponseBody(private val responseBody: ResponseBody,
                           private val progressListener: ResponseProgressListener?,
                           private val chunkListener: ChunkListener?) :
        ResponseBody() {

    /**
     * Cached so that repeated source() calls share one wrapper, with one byte counter and one
     * event buffer.
     */
    private var bufferedSource: BufferedSource? = null

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun source(): BufferedSource {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(responseBody.source().wrapSource(contentType().isEventStream()))
        }
        return bufferedSource!!
    }


    private fun Source.wrapSource(isSSE: Boolean): Source =
            object : ForwardingSource(this) {

                private var sseDelimiterPos = 0L
                private var totalBytesRead = 0L
                private val SSE_DELIMITER_RN = ByteString.encodeUtf8("\r\n")
                private val SSE_DELIMITER_NN = ByteString.encodeUtf8("\n\n")
                private var sseBuffer = Buffer()

                override fun read(sink: Buffer, byteCount: Long): Long {

                    // The forwarded read appends up to byteCount bytes at the sink's end and
                    // returns -1 once the stream is exhausted.
                    val bytesRead = super.read(sink, byteCount)

                    val finished = bytesRead == -1L
                    // May be -1 when the length is unknown, and is passed to the listeners
                    // unchanged.
                    val contentLength: Long = responseBody.contentLength()

                    if (chunkListener != null) {
                        when {
                            isSSE -> handleServerSentEvents(finished, contentLength, sink, bytesRead)
                            finished -> chunkListener.onChunk(null, contentLength, true)
                            else -> {
                                val emitSink = Buffer()
                                // Copies only the tail that was just read, because the sink may
                                // already have held earlier bytes. The sink itself is left intact
                                // for the caller.
                                sink.copyTo(emitSink, sink.size() - bytesRead, bytesRead)
                                chunkListener.onChunk(emitSink.readByteArray(),
                                        contentLength,
                                        false)
                            }
                        }
                    }

                    // Keeps the -1 end marker out of the running total.
                    if (!finished) {
                        totalBytesRead += bytesRead
                    }

                    // Called on every read, including the final one with finished set to true.
                    progressListener?.onProgress(totalBytesRead, contentLength, finished)

                    return bytesRead
                }

                private fun handleServerSentEvents(finished: Boolean, contentLength: Long, sink: Buffer, bytesRead: Long) {
                    if (!finished) {
                        // The new bytes are the sink's last ones; they are copied, so the reader still gets them.
                        sink.copyTo(sseBuffer, sink.size() - bytesRead, bytesRead)

                        // Emit every complete piece up to and including its two-byte delimiter
                        while (true) {
                            // CRLF is searched first, so it wins even when a blank-line delimiter
                            // comes earlier. Example: for "a\n\nb\r\n", CRLF is at index 4, so all
                            // 6 bytes are emitted as one piece.
                            sseDelimiterPos = sseBuffer.indexOf(SSE_DELIMITER_RN)
                            if (sseDelimiterPos == -1L) {
                                sseDelimiterPos = sseBuffer.indexOf(SSE_DELIMITER_NN)
                            }
                            if (sseDelimiterPos == -1L) {
                                break
                            }

                            Buffer().let {
                                // Reading position plus 2 bytes includes the delimiter in the
                                // emitted piece and removes it from the buffer.
                                sseBuffer.read(it, sseDelimiterPos + 2)
                                chunkListener!!.onChunk(it.readByteArray(), contentLength, false)
                            }
                        }

                        // Flush pending data without a delimiter once it reaches 1 MiB
                        if (sseBuffer.size() >= 1024 * 1024) {
                            chunkListener!!.onChunk(sseBuffer.readByteArray(), contentLength, false)
                            sseBuffer.clear()
                        }
                    } else if (sseBuffer.size() > 0) {
                        chunkListener!!.onChunk(sseBuffer.readByteArray(), contentLength, false)
                        sseBuffer.clear()
                        chunkListener!!.onChunk(null, contentLength, true)
                    } else {
                        chunkListener!!.onChunk(null, contentLength, true)
                    }
                }

            }
}
