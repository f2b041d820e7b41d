/*
 * Callback pair for bitmap loads; DiskBitmapLoader calls either one from inside its async block.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap

/**
 * Receives an image that ImageLoader loaded as a bitmap.
 */
interface BitmapCallback {
    fun onLoadSuccess(r: Bitmap)

    fun onLoadFailure()
}
