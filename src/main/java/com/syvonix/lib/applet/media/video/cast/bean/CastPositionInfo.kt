/*
 * Playback position of the current track, in seconds and as strings.
 */
package com.syvonix.lib.applet.media.video.cast.bean

data class CastPositionInfo(
    val trackElapsedSeconds: Long,
    val trackDurationSeconds: Long,
    val relTime: String,
    val trackDuration: String
)
