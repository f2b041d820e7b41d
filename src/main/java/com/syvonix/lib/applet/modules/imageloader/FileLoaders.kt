/*
 * Pieces of ImageLoader's file path: a loader that hands over an existing file, the failure for a
 * local path that has none, and the byte-sized memory cache. It also holds adapters from
 * FinRequest results and failures to a FileCallback.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap
import android.util.LruCache
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.network.request.FinRequest
import com.syvonix.lib.applet.network.request.FinRequestQueue
import java.io.File

/**
 * Hands an existing file at the path to [callback] at once; otherwise runs onMiss.
 */
internal class MemoryFileLoader(private val callback: FileCallback) {
    operator fun invoke(path: String, onMiss: () -> Unit) {
        val file = File(path)
        // The file is checked on the calling thread, and the callback runs there too.
        if (file.isFile) callback.onLoadSuccess(file) else onMiss()
    }
}

internal class LocalFileLoadCallback(private val callback: FileCallback) : () -> Unit {
    override fun invoke() = callback.onLoadFailure()
}

/**
 * The loader's memory cache, sized by bytes.
 */
internal class MemoryCacheFactory(private val loader: ImageLoader) : () -> LruCache<String, Bitmap> {
    override fun invoke() = object : LruCache<String, Bitmap>(loader.getMemoryCacheMaxSize()) {
        // byteCount makes the cache size count bytes, so getMemoryCacheMaxSize must be in bytes as
        // well. LruCache evicts a bitmap larger than the whole cache right after it is put.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
}

internal class FinRequestCallback(private val callback: FileCallback) : FinCallback<File> {
    override fun onSuccess(result: File) = callback.onLoadSuccess(result)

    /**
     * The code and message are dropped, so callers only learn that the load failed.
     */
    override fun onError(code: Int, error: String?) = callback.onLoadFailure()
}

/**
 * Fails the request, and lets the next one waiting for the same url try again.
 */
internal class DownloadFailureHandler(
    private val loader: ImageLoader,
    private val request: FinRequest<File>
) : (Int, String) -> Unit {
    override fun invoke(code: Int, error: String) {
        FinRequestQueue.notifyFailure(request, code, error, DownloadRetry(loader))
    }
}
