package com.syvonix.lib.applet.media.video.player

/**
 * The rotation and picture-in-picture listeners' name for a player session.
 */
typealias PlayerContext = PlayerSession
