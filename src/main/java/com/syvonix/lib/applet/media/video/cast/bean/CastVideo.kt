/*
 * A video to cast, where each instance gets a random UUID id unless one is given.
 */
package com.syvonix.lib.applet.media.video.cast.bean

import java.util.UUID

data class CastVideo(
    var url: String,
    val name: String = "Video",
    val id: String = UUID.randomUUID().toString(),
    val size: Long = 0L,
    val bitrate: Long = 0L,
    var duration: Long = 0L
)
