/*
 * Callback receiving each downloaded data chunk, the content length and a completion flag.
 */
package com.syvonix.lib.applet.utils

/**
 * @Description: 下载块回调
 */
interface ChunkListener {
    fun onChunk(data: ByteArray?, contentLength: Long, done: Boolean)
}
