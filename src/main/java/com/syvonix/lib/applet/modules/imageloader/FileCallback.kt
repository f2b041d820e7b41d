/*
 * Callback pair for loads that end in a file rather than a bitmap.
 */
package com.syvonix.lib.applet.modules.imageloader

import java.io.File

/**
 * Receives an image that ImageLoader loaded into a file.
 */
interface FileCallback {
    fun onLoadSuccess(r: File)

    fun onLoadFailure()
}
