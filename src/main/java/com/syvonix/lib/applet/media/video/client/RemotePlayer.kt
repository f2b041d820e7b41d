package com.syvonix.lib.applet.media.video.client

import com.syvonix.lib.applet.media.video.player.PlayerSession

/**
 * The picture-in-picture window's name for a player session.
 */
typealias RemotePlayer = PlayerSession
