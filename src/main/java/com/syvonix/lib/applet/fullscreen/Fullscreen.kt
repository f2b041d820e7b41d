/*
 * onEnterFullscreen adds FLAG_FULLSCREEN to the activity's window and onExitFullscreen clears it
 * again, which brings the status bar back. Nothing else about the window changes.
 */
package com.syvonix.lib.applet.fullscreen

import android.app.Activity
import android.view.WindowManager
import com.syvonix.lib.applet.main.host.Host

/**
 * A page's custom view (video) has been laid over the window: hide the status bar.
 */
fun Activity.onEnterFullscreen(host: Host) {
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
}

fun Activity.onExitFullscreen(host: Host) {
    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
}
