/*
 * Only a namespace: its nested Host2 lists the player fields the fullscreen helpers read.
 */
package com.syvonix.lib.applet.media.video

import com.syvonix.lib.applet.model.PlayerOptions

/**
 * What the fullscreen helpers read of a player.
 */
interface FullscreenHost {

    interface Host2 {
        val playerState: Int
        val videoWidth: Int
        val videoHeight: Int
        val options: PlayerOptions?
    }
}
