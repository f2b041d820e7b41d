/*
 * Sets up a window's system bars through the deprecated systemUiVisibility flags, either full
 * screen with hidden bars or a transparent status bar over the content. Both functions replace the
 * decor view's flags as a whole and adjust an optional view's top padding to match. isLightColor
 * picks the shade of the navigation bar icons from the bar color.
 */
@file:Suppress("DEPRECATION")
@file:JvmName("WindowKt")

package com.syvonix.lib.applet.modules.ext

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager

/* System bar helpers for activity and dialog windows. */

private const val LAYOUT_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

/** Whether dark icons are needed to stay readable on [color]. */
internal fun isLightColor(color: Int): Boolean =
    (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 >= 128

/**
 * Hides the status and navigation bars (they come back on a swipe); [navigationBarColor] shows
 * behind the navigation bar when it comes back. [paddingView], when given, drops its status bar
 * padding.
 */
fun Window.fullScreenOnBySystemUiFlags(paddingView: View?, navigationBarColor: Int) {
    // Needed for navigationBarColor to take effect.
    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    this.navigationBarColor = navigationBarColor
    // The flags are assigned, not or-ed, so flags set before, such as a light status bar, are
    // dropped. IMMERSIVE_STICKY shows swiped-in bars briefly and then hides them again.
    decorView.systemUiVisibility = LAYOUT_FLAGS or View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    // The top padding goes to 0, because no status bar stays on screen to pad for.
    paddingView?.setPadding(paddingView.paddingLeft, 0, paddingView.paddingRight, paddingView.paddingBottom)
}

/**
 * Lets the content draw under a transparent status bar. [paddingView], when given, is padded by
 * the status bar height; the navigation bar takes [navigationBarColor]; [lightStatusBar] asks for
 * dark status bar icons.
 */
@JvmOverloads
fun Window.setStatusBarTransparent(paddingView: View?, navigationBarColor: Int, lightStatusBar: Boolean = true) {
    // A translucent-status flag would override statusBarColor, so it is cleared first.
    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    statusBarColor = Color.TRANSPARENT
    this.navigationBarColor = navigationBarColor
    var flags = LAYOUT_FLAGS
    // The light icon flags exist only from API 23 for the status bar and API 26 for the navigation
    // bar, hence the version checks.
    if (lightStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    // White scores 255 and gets dark icons. Pure red scores 255 * 299 / 1000 = 76 and keeps light
    // ones.
    if (isLightColor(navigationBarColor) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
    decorView.systemUiVisibility = flags
    paddingView?.setPadding(paddingView.paddingLeft, context.getStatusBarHeightInPixel(),
        paddingView.paddingRight, paddingView.paddingBottom)
}
