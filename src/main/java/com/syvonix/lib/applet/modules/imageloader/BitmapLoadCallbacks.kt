/*
 * Actions that DiskBitmapLoader runs when the file on disk is missing or fails to decode. The
 * network and base64 actions produce a file through ImageLoader and hand it to
 * FetchedFileCallback. That callback decodes the file with fetched set to true, so a second miss
 * fails the load instead of fetching again. A local file has nothing to fetch, so it fails at
 * once.
 */
package com.syvonix.lib.applet.modules.imageloader

import com.syvonix.lib.applet.client.FinAppInfo
import java.io.File

/**
 * Disk misses of a bitmap load: each fetches the image into a file and decodes it again, once.
 */
internal class NetworkBitmapLoadCallback(
    private val loader: ImageLoader,
    private val url: String,
    private val loadWithReferer: Boolean,
    private val appInfo: FinAppInfo?,
    private val diskBitmapLoader: DiskBitmapLoader,
    private val callback: BitmapCallback
) : () -> Unit {
    override fun invoke() {
        loader.download(url, loadWithReferer, appInfo, FetchedFileCallback(diskBitmapLoader, callback))
    }
}

internal class Base64BitmapLoadCallback(
    private val loader: ImageLoader,
    private val url: String,
    private val diskBitmapLoader: DiskBitmapLoader,
    private val callback: BitmapCallback
) : () -> Unit {
    override fun invoke() {
        loader.base64ToFile(url, FetchedFileCallback(diskBitmapLoader, callback))
    }
}

/**
 * A local file that is missing or no image is a failure.
 */
internal class FileBitmapLoadCallback(private val callback: BitmapCallback) : () -> Unit {
    override fun invoke() = callback.onLoadFailure()
}

private class FetchedFileCallback(
    private val diskBitmapLoader: DiskBitmapLoader,
    private val callback: BitmapCallback
) : FileCallback {
    /**
     * The empty onMiss never runs, since fetched is true.
     */
    override fun onLoadSuccess(r: File) = diskBitmapLoader(r.path, true) {}

    override fun onLoadFailure() = callback.onLoadFailure()
}
