/*
 * Setters return the builder for chaining; start() picks a new output file, records its path in
 * CaptureResult and then launches the camera. Any type but "VIDEO" takes a photo.
 */
package com.syvonix.lib.applet.media.camera.capture

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import com.syvonix.lib.applet.utils.FileUtils
import java.io.File

/**
 * Starts the system camera for a photo ("IMAGE") or a video ("VIDEO") written into a new file of
 * the output folder; [CaptureResult.getPhoto] answers that file once the camera returns.
 */
class CaptureBuilder(private val activity: Activity) {

    private var captureType = "IMAGE"
    private var outputDir: String? = null

    fun setCaptureType(type: String) = apply { captureType = type }

    fun setOutputDir(dir: String) = apply { outputDir = dir }

    fun start(requestCode: Int) {
        val video = captureType == "VIDEO"
        // Without a set folder the app's cache folder is used; mkdirs creates it when missing.
        val dir = File(outputDir ?: activity.cacheDir.absolutePath).apply { mkdirs() }
        // For example a photo started at time 1000 goes to "capture_1000.jpg" in that folder.
        val file = File(dir, "capture_${System.currentTimeMillis()}" + if (video) ".mp4" else ".jpg")
        // Stored before the camera starts, so the result can be found after it returns; a second
        // start replaces an unread path.
        CaptureResult.pendingPath = file.absolutePath
        val intent = Intent(if (video) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getProviderUri(activity, file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        activity.startActivityForResult(intent, requestCode)
    }
}
