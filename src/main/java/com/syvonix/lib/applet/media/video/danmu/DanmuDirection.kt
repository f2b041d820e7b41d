/*
 * Sets where DanmuView's lines start and end their crossing.
 */
package com.syvonix.lib.applet.media.video.danmu

/**
 * The way danmu lines travel across the video.
 */
enum class DanmuDirection {
    RIGHT_LEFT,
    LEFT_RIGHT
}
