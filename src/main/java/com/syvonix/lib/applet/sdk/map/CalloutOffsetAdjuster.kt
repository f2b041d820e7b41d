/*
 * Walks a callout node tree depth-first. Each node that has data gets its left/top reduced by a
 * fixed offset and goes to one shared renderer as Gson JSON. Children are still visited when a
 * node has no data.
 */
package com.syvonix.lib.applet.sdk.map

import com.syvonix.lib.applet.widget.map.callout.CalloutRenderer
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.google.gson.Gson

/**
 * 将子元素的位置换算为相对根元素的位置后逐层渲染
 */
internal class CalloutOffsetAdjuster(
    private val offsetX: Float,
    private val offsetY: Float,
    private val renderer: CalloutRenderer,
    private val gson: Gson
) {
    fun adjustPositions(children: List<CustomCalloutCoverParams>?) {
        children?.forEach { data ->
            data.data?.let {
                // Shifts the caller's objects in place, so running the same tree twice shifts it
                // twice. A null position skips the shift, but the node is still rendered.
                it.position?.left = (it.position?.left?.minus(offsetX))
                it.position?.top = (it.position?.top?.minus(offsetY))
                if (it.type == "ImageView") {
                    renderer.renderImage(gson.toJson(it), null)
                } else {
                    renderer.render(gson.toJson(it), null)
                }
            }
            adjustPositions(data.child)
        }
    }
}
