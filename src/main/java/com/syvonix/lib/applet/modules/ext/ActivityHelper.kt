/*
 * Activity helpers for the window's system UI flags, the soft keyboard, back navigation and the
 * storage permission. Deprecation warnings are suppressed because the file uses systemUiVisibility
 * flags. ActivityHelper's static methods are Java-facing wrappers. They send permission requests
 * to requestStoragePermission and skip back-press and media-shown work once the activity is
 * finishing or destroyed. The flag helpers only add or clear bits, so other system UI flags stay
 * as they are.
 */
@file:Suppress("DEPRECATION")

package com.syvonix.lib.applet.modules.ext

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.core.app.ActivityCompat
import com.syvonix.lib.applet.modules.permission.checkPermissions

/* Activity helpers: system bars, keyboard, back press and the storage permission. */

/**
 * Asks for the storage permission that saving to shared storage needs; from Android 10 on,
 * media is saved without it, so [granted] runs directly. [denied] gets the refused permissions,
 * [disallowed] runs when the host forbids asking.
 */
fun Activity.requestStoragePermission(granted: () -> Unit, denied: (Array<String>) -> Unit, disallowed: () -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // runOnUiThread runs granted at once when already on the UI thread, and posts it
        // otherwise.
        runOnUiThread { granted() }
    } else {
        checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), granted, null, denied, disallowed)
    }
}

object ActivityHelper {

    @JvmStatic
    fun isActivityDestroyed(activity: Activity?): Boolean = activity.isFinishingOrDestroyed()

    /** Transparent status bar with light icons, for dark full-screen content. */
    @JvmStatic
    fun setupStatusBar(activity: Activity) = activity.window.setStatusBarTransparent(null, Color.BLACK, false)

    /** Leaves through the shared element transition when the activity was opened with one. */
    @JvmStatic
    fun handleBackPressed(activity: Activity) {
        // Skipped once the activity is finishing or destroyed, so a late back press does not try
        // to finish it again.
        if (!isActivityDestroyed(activity)) ActivityCompat.finishAfterTransition(activity)
    }

    /** Once the media shows, the status bar hides so the media has the whole screen. */
    @JvmStatic
    fun onMediaShown(activity: Activity) {
        // SYSTEM_UI_FLAG_FULLSCREEN hides only the status bar. showSystemUi with the same flag
        // brings it back.
        if (!isActivityDestroyed(activity)) hideSystemUi(activity, View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    @JvmStatic
    fun hideSoftInput(activity: Activity) {
        // Falls back to the decor view when nothing has focus, so there is always a window token
        // to hide the keyboard from.
        val token = (activity.currentFocus ?: activity.window.decorView).windowToken
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(token, 0)
    }

    /** Colours the status bar; its icons turn dark when [iconColor] is dark. */
    @JvmStatic
    fun setStatusBarColor(activity: Activity, color: Int, iconColor: Int) {
        val window = activity.window
        // The platform draws statusBarColor only when the translucent flag is cleared and the
        // bar-background flag is set.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
        val flags = window.decorView.systemUiVisibility
        // A light iconColor such as white clears SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which gives
        // light icons. A dark one such as black sets the flag, which gives dark icons. All other
        // flags are kept.
        window.decorView.systemUiVisibility = if (isLightColor(iconColor)) {
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        } else {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /** Adds [flag] to the window's system UI flags. */
    @JvmStatic
    fun hideSystemUi(activity: Activity, flag: Int) {
        val decorView = activity.window.decorView
        // ORs the flag in, keeping flags that are already set.
        decorView.systemUiVisibility = decorView.systemUiVisibility or flag
    }

    /** Removes [flag] from the window's system UI flags. */
    @JvmStatic
    fun showSystemUi(activity: Activity, flag: Int) {
        val decorView = activity.window.decorView
        // Clears only that flag's bits.
        decorView.systemUiVisibility = decorView.systemUiVisibility and flag.inv()
    }

    /** Saving media needs the storage permission; see [requestStoragePermission]. */
    @JvmStatic
    fun checkPermissions(activity: Activity, granted: () -> Unit, denied: (Array<String>) -> Unit, disallowed: () -> Unit) =
        activity.requestStoragePermission(granted, denied, disallowed)
}
