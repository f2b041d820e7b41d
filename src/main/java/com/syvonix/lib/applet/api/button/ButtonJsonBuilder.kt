/*
 * Builds the JSON the menu-button API reports, converting the view's pixel bounds to dp.
 */
package com.syvonix.lib.applet.api.button

import android.view.View
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

/**
 * The menu button's bounds in the window, in dp: left, top, right, bottom, width and height.
 */
class ButtonJsonBuilder(private val host: Host) {

    fun build(view: View): JSONObject {
        val density = host.activity.resources.displayMetrics.density
        val location = IntArray(2)
        view.getLocationInWindow(location)
        // Pixels are divided by density as floats. At density 3, a view at x 990 px with width 261
        // px gives left 330, width 87 and right 417.
        val left = location[0] / density
        val top = location[1] / density
        val width = view.width / density
        val height = view.height / density
        return JSONObject()
            .put("left", left.toDouble())
            .put("top", top.toDouble())
            .put("right", (left + width).toDouble())
            .put("bottom", (top + height).toDouble())
            .put("width", width.toDouble())
            .put("height", height.toDouble())
    }
}
