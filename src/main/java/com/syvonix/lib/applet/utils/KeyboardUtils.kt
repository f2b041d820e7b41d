/*
 * Shows and hides the soft keyboard through the input method service.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {
    /**
     * Hides the soft keyboard of [view]'s window, or, with no view, of the focused window of the
     * activity behind [context].
     */
    @JvmStatic
    fun hideSoftInput(context: Context, view: View?) {
        var base: Context? = context
        // Unwraps wrapper contexts until it reaches an Activity or a non-wrapper; a theme wrapper
        // around an activity yields the activity.
        while (base !is Activity && base is ContextWrapper) base = base.baseContext
        // With neither a view nor an activity window there is nothing to hide, so it returns
        // quietly.
        val target = view ?: (base as? Activity)?.window?.decorView ?: return
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(target.windowToken, 0)
    }

    @JvmStatic
    fun showSoftInput(view: View) {
        // The view is focused first because the input method shows itself for the focused view.
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
