/*
 * A video's source string, display name and a Long position.
 */
package com.syvonix.lib.applet.media.video.cast.ui

data class VideoData(
    val src: String,
    val name: String,
    val position: Long
)
