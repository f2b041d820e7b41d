/*
 * onTouchEvent returns true, so touches that reach the holder itself are consumed and never pass
 * beneath.
 */
package com.syvonix.lib.applet.page.view.webview

import android.app.Activity
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Holds a page's full-screen custom view over the decor view; it takes every touch, so nothing
 * under it reacts.
 */
class FullscreenHolder(activity: Activity) : FrameLayout(activity) {
    override fun onTouchEvent(event: MotionEvent): Boolean = true
}
