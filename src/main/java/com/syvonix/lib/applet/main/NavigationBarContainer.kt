/*
 * Arranges a capsule row above a navigation bar inside a vertical LinearLayout, and reports the
 * capsule's button info and the bar's height. The constructor calls layoutViews from init, so both
 * views are attached as soon as an instance exists. The height getters read the bar's laid-out
 * height, which Android reports as 0 until a layout pass has run.
 */
package com.syvonix.lib.applet.main

import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.button.ButtonJsonBuilder
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.NavigationBar
import org.json.JSONObject
import kotlin.math.ceil

class NavigationBarContainer(private val host: Host) {

    private val activity = host.activity

    val layout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        // INVISIBLE rather than GONE, so the container and its children are still measured and
        // laid out while hidden, and the bar's height can be read before it is shown.
        visibility = View.INVISIBLE
    }

    private val navigationBar = NavigationBar(activity)
    val capsuleView = CapsuleView(activity).apply { id = R.id.capsuleView }

    init {
        layoutViews()
    }

    private fun layoutViews() {
        val navBarHeight = activity.resources.getDimensionPixelSize(R.dimen.fin_applet_navbar_height)
        val capsuleContainer = FrameLayout(activity)
        // The height is set explicitly to the navbar dimension, overriding WRAP_CONTENT, and END
        // gravity pushes the capsule row to the trailing edge of the vertical layout.
        layout.addView(capsuleContainer, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            height = navBarHeight
            gravity = Gravity.END
        })
        // Centered vertically within the row, whose height is fixed to the navbar height.
        capsuleContainer.addView(capsuleView, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_VERTICAL
        })
        layout.addView(navigationBar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            height = navBarHeight
        })
    }

    fun getButtonInfo(): JSONObject? {
        // Returns null when the capsule has no button container, so callers must handle a missing
        // result.
        val view = capsuleView.buttonContainer ?: return null
        return ButtonJsonBuilder(host).build(view)
    }

    fun getNavigationBarHeight(): Int {
        // 像素高度按 density 换算，向上取整
        val density = activity.resources.displayMetrics.density
        // Rounding up never reports less than the real height: for example, 133 px at density 2.75
        // gives 48.36, which becomes 49.
        val height = ceil(navigationBar.height / density).toInt()
        FLog.d(TAG, "getNavigationBarHeight : $height")
        return height
    }

    fun getNavigationBarHeightInPixel(): Int {
        val height = navigationBar.height
        FLog.d(TAG, "getNavigationBarHeightInPixel : $height")
        return height
    }

    companion object {
        private const val TAG = "MeasureManager"
    }

}
