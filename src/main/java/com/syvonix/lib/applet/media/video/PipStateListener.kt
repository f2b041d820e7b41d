/*
 * Forwards picture-in-picture lifecycle events to one PlayerContext and logs each of them under
 * one tag. On show it resumes the host only when PlayerWindowManager records the host as the
 * player in pip mode. On pop and push it clears pop mode or push mode when the host's options have
 * that mode set; onHide just calls the interface's default.
 */
package com.syvonix.lib.applet.media.video

import com.syvonix.lib.applet.lifecycle.PipLifecycleListener
import com.syvonix.lib.applet.media.video.player.PlayerContext
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.modules.log.FLog

internal class PipStateListener(private val host: PlayerContext) : PipLifecycleListener {
    override fun onHide(closeType: String) {
        super.onHide(closeType)
    }

    override fun onShow(openType: String) {
        FLog.d("VideoPlayerContainer-PIP", "onShow : $openType")
        // The equality check means only the host recorded as being in pip resumes, even if several
        // players receive the show event.
        if (PlayerWindowManager.videoPlayerInPipMode == host) {
            host.resumeInPip()
        }
    }

    override fun onPop() {
        super.onPop()
        FLog.d("VideoPlayerContainer-PIP", "onPop")
        val fLVideoViewOptions = host.getOptions()
        // Null options count as not in pop mode, so nothing happens.
        if (fLVideoViewOptions?.isPopMode == true) {
            host.exitPopMode()
        }
    }

    override fun onPush() {
        super.onPush()
        FLog.d("VideoPlayerContainer-PIP", "onPush")
        val fLVideoViewOptions = host.getOptions()
        if (fLVideoViewOptions?.isPushMode == true) {
            host.setPushMode(false)
        }
    }
}
