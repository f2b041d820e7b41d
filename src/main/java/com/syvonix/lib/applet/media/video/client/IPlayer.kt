/*
 * Listener types through which a player session reports its state changes, and its position
 * together with the duration.
 */
package com.syvonix.lib.applet.media.video.client

/**
 * A player as a picture-in-picture window sees it: its events and its progress.
 */
interface IPlayer {

    interface PositionListener {
        fun onPositionChange(player: IPlayer, position: Int, duration: Int)
    }

    /**
     * eventType is the player state (see PlayerBase).
     */
    interface PlayerEventListener {
        fun onPlayerEvent(player: IPlayer, eventType: Int)
    }
}
