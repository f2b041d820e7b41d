/*
 * Fetches the image for a URL, passed through toImageUrl, via the context's ImageLoader and hands
 * the loaded bitmap to the ImageView inside runOnUiThread; a failed load leaves the view
 * unchanged.
 */
@file:JvmName("ImageLoaderKt")

package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.modules.ext.toImageUrl

internal fun loadImage(context: Context, imageView: ImageView, url: String?) {
    ImageLoader.get(context).load(url.toImageUrl(), object : BitmapCallback {
        override fun onLoadSuccess(bitmap: Bitmap) {
            context.runOnUiThread { imageView.setImageBitmap(bitmap) }
        }

        override fun onLoadFailure() {
        }
    })
}
