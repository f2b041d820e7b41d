/*
 * Relays a TextureView's surface lifecycle to its VideoView. A new SurfaceTexture is wrapped in a
 * Surface and handed over, destruction clears the VideoView's surface state, and a size change
 * re-runs the fit layout.
 */
package com.syvonix.lib.applet.media.video

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import com.syvonix.lib.applet.modules.log.FLog

internal class SurfaceListener(
    private val videoView: VideoView
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        FLog.d(TAG, "onSurfaceTextureAvailable")
        videoView.onSurfaceAvailable(Surface(surface))
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        FLog.d(TAG, "onSurfaceTextureDestroyed")
        videoView.release()
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        FLog.d(TAG, "onSurfaceTextureSizeChanged")
        videoView.handleFitMode()
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

    }

    companion object {

        private const val TAG = "VideoView"

    }
}
