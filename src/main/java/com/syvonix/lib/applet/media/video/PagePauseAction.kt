/*
 * Function object that forwards a page pause to the given player view.
 */
package com.syvonix.lib.applet.media.video

internal object PagePauseAction : (VideoPlayerView) -> Unit {
    override fun invoke(player: VideoPlayerView) {
        player.onPagePause()
    }
}
