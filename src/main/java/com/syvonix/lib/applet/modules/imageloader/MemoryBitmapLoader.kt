/*
 * Memory cache access for bitmaps. get and put both go through generateCacheKey, so a url stored
 * by put is found again by invoke.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap

/**
 * Reads and fills the loader's memory cache under the url's cache key.
 */
internal class MemoryBitmapLoader(private val loader: ImageLoader) : (String) -> Bitmap? {

    override fun invoke(url: String): Bitmap? = loader.memoryCache.get(loader.generateCacheKey(url))

    fun put(url: String, bitmap: Bitmap) {
        loader.memoryCache.put(loader.generateCacheKey(url), bitmap)
    }
}
