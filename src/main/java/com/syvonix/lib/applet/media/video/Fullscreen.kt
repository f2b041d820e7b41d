/*
 * Extension helpers on FullscreenHost.Host2 that test the player state and choose a fullscreen
 * activity orientation. The orientation comes from the requested direction or from the video's own
 * shape.
 */
package com.syvonix.lib.applet.media.video

import android.content.pm.ActivityInfo

internal fun FullscreenHost.Host2.isAtLeast(state: Int): Boolean =
    playerState >= state && state != 8 && state != -1

internal val FullscreenHost.Host2.isVideoPortrait: Boolean get() = videoHeight > videoWidth

internal fun FullscreenHost.Host2.getAutoFullscreenDirection(): Int {
    // An explicit options direction wins; otherwise a 720x1280 video gives 0, and a 1280x720 or
    // square video gives 90.
    return options?.direction ?: if (isVideoPortrait) 0 else 90
}

internal fun FullscreenHost.Host2.getActivityOrientationForFullscreen(): Int {
    return when (val direction = getAutoFullscreenDirection()) {
        0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        -90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        else -> throw IllegalStateException("Unknown direction=$direction")
    }
}
