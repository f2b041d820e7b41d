package com.syvonix.lib.applet.model

import android.view.View

/**
 * Null options always give false, and block never runs.
 */
fun PlayerOptions?.isAttributeEnable(block: PlayerOptions.() -> Boolean): Boolean {
    if (this == null) return false
    return block()
}
fun PlayerOptions?.isPlayGestureEnable(): Boolean {
    return isAttributeEnable { enablePlayGesture == true }
}
fun PlayerOptions?.autoPauseIfOpenNative(): Boolean {
    // A null field counts as enabled here, unlike enablePlayGesture; only an explicit false
    // disables it.
    return isAttributeEnable { autoPauseIfOpenNative != false }
}
fun PlayerOptions?.visibility(block: PlayerOptions.() -> Boolean): Int {
    return if (isAttributeEnable(block)) View.VISIBLE else View.GONE
}
