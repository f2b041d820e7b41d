/*
 * Builds a transparent FrameLayout that holds a custom callout. The root node is rendered at the
 * origin, and CalloutOffsetAdjuster shifts its descendants by the root's original left/top, so the
 * tree keeps its relative layout. It returns null only when params are null; with params but no
 * data it returns an empty layout.
 */
package com.syvonix.lib.applet.sdk.map

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.widget.map.callout.CalloutContainerView
import com.syvonix.lib.applet.widget.map.callout.CalloutRenderer
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.google.gson.Gson

class MapCustomCalloutHelper {
    /**
     * Shared by every call on this instance. It is reset at the start of each build and set once
     * the layout is assembled.
     */
    private var created = false

    fun createCustomCallout(
        context: Context,
        host: Host?,
        customCalloutCoverParams: CustomCalloutCoverParams?,
        onRender: (() -> Unit)? = null
    ): View? {
        customCalloutCoverParams?.let { params ->
            created = false
            return FrameLayout(context).also { layout ->
                layout.setBackgroundColor(0)
                params.data?.let { data ->
                    val top = CalloutContainerView(context)
                    val bottom = CalloutContainerView(context)
                    val renderer =
                        CalloutRenderer(host, null, top, bottom, listOf(), false) {
                            // Renders that finish while the tree is still being built do not fire
                            // onRender; only later ones do.
                            if (created) onRender?.invoke()
                        }
                    // A root at left 120, top 40 is drawn at 0,0, and a child at 150,60 then lands
                    // at 30,20. The root's position object is zeroed in place.
                    val startX = data.position?.left ?: 0f
                    val startY = data.position?.top ?: 0f
                    data.position?.offsetLeft = 0f
                    data.position?.offsetTop = 0f
                    data.position?.left = 0f
                    data.position?.top = 0f
                    val gson = Gson()
                    renderer.render(gson.toJson(data), null)
                    CalloutOffsetAdjuster(
                        offsetX = startX,
                        offsetY = startY,
                        renderer = renderer,
                        gson = gson
                    ).adjustPositions(params.child)
                    layout.addView(top)
                    layout.addView(bottom, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                }
                created = true
            }
        }
        return null
    }
}
