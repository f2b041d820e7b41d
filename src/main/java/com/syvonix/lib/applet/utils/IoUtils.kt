/*
 * Close helpers that swallow exceptions; null entries are skipped.
 */
package com.syvonix.lib.applet.utils

import java.io.Closeable

object IoUtils {
    /**
     * Closes each of [closeables] that is not null, ignoring errors.
     */
    @JvmStatic
    fun closeQuietly(vararg closeables: Closeable?) {
        closeables.forEach { it.closeQuietly() }
    }

    @JvmStatic
    fun close(vararg closeables: Closeable?) = closeQuietly(*closeables)
}

fun Closeable?.closeQuietly() {
    try {
        // Only Exception is caught, so an Error still propagates; a null receiver does nothing.
        this?.close()
    } catch (e: Exception) {
    }
}
