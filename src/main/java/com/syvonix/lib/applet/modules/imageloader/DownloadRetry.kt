/*
 * Wraps an ImageLoader as a (FinRequest<File>) -> Unit function that passes each request it
 * receives to the loader's download method.
 */
package com.syvonix.lib.applet.modules.imageloader

import com.syvonix.lib.applet.network.request.FinRequest
import java.io.File

internal class DownloadRetry(private val loader: ImageLoader) : (FinRequest<File>) -> Unit {

    override fun invoke(nextFinRequest: FinRequest<File>) {
        loader.download(nextFinRequest)
    }

}
