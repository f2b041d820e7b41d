/*
 * Decodes a bitmap from disk for one url and callback. It is called at most twice: first with
 * fetched false for the cached path, then with fetched true for a freshly fetched file.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.graphics.BitmapFactory
import com.syvonix.lib.applet.modules.ext.doAsync
import java.io.File

/**
 * Decodes the file at a path off the main thread, keeps the bitmap in memory under [url] and
 * hands it to [callback]. When the file is missing or undecodable, [onMiss] fetches it, unless it
 * was just [fetched], which fails the load.
 */
internal class DiskBitmapLoader(
    private val loader: ImageLoader,
    private val memoryBitmapLoader: MemoryBitmapLoader,
    private val url: String,
    private val callback: BitmapCallback
) {

    operator fun invoke(path: String, fetched: Boolean, onMiss: () -> Unit) {
        loader.doAsync {
            // decodeFile gives null for a file it cannot decode, which is then treated like a
            // missing file.
            val bitmap = if (File(path).isFile) BitmapFactory.decodeFile(path) else null
            when {
                bitmap != null -> {
                    // The bitmap is cached before the callback runs, so a later load of the same
                    // url hits memory.
                    memoryBitmapLoader.put(url, bitmap)
                    callback.onLoadSuccess(bitmap)
                }
                fetched -> callback.onLoadFailure()
                else -> onMiss()
            }
        }
    }
}
