/*
 * Function object that forwards a page resume to the given player view.
 */
package com.syvonix.lib.applet.media.video

internal object PageResumeAction : (VideoPlayerView) -> Unit {
    override fun invoke(player: VideoPlayerView) {
        player.onPageResume()
    }
}
