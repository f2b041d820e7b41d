/*
 * Holds a video source value of any type, labelled with a private type string.
 */
package com.syvonix.lib.applet.modules.media

data class VideoSource<T>(
        private val type: String,
        val source: T
)
