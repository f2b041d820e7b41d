/*
 * Reads at most four bytes of the file and writes them as uppercase two-digit hex. It returns the
 * name of the first listed signature that prefixes that hex, or null when none does.
 */
package com.syvonix.lib.applet.api.file

import java.io.File

/**
 * Tells a file's type from its first bytes, for files whose name carries no usable extension.
 */
object FileTypeUtils {

    private val signatures = listOf(
        "25504446" to "pdf",
        "504B0304" to "zip",
        "D0CF11E0" to "doc",
        "89504E47" to "png",
        "FFD8FF" to "jpg",
        "47494638" to "gif"
    )

    @JvmStatic
    fun getFileExtension(path: String): String? {
        val file = File(path)
        // A missing path or a folder gives null.
        if (!file.isFile) {
            return null
        }
        // A short read keeps only the bytes actually read, and an end-of-file result of -1 is
        // clamped to 0. An empty file therefore yields no bytes, and no signature matches.
        val head = file.inputStream().use { input -> ByteArray(4).let { it.copyOf(input.read(it).coerceAtLeast(0)) } }
        val hex = head.joinToString("") { "%02X".format(it) }
        return signatures.firstOrNull { hex.startsWith(it.first) }?.second
    }
}
