/*
 * Holds one shared pending path between starting the camera and reading its result.
 */
package com.syvonix.lib.applet.media.camera.capture

import android.content.Intent
import java.io.File

/** The file that the last [CaptureBuilder.start] asked the camera to write. */
object CaptureResult {

    internal var pendingPath: String? = null

    /** The captured file, or null when the camera wrote nothing. */
    @JvmStatic
    fun getPhoto(data: Intent?): File? {
        val file = pendingPath?.let(::File) ?: return null
        // Cleared on every read, so the same capture is answered only once.
        pendingPath = null
        // A missing or empty file counts as no capture.
        return file.takeIf { it.isFile && it.length() > 0 }
    }
}
