/*
 * Builds a custom map callout from a root cover and one child cover, and checks where each is laid
 * out. The root is drawn at the origin and the child at its offset from the root. cover makes a 60
 * by 20 View cover at the given left and top, with a label only when text is given.
 */
package com.syvonix.lib.applet.sdk.map

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.components.coverview.model.Label
import com.syvonix.lib.applet.page.components.coverview.model.Position
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MapCustomCalloutHelperTest {
    private fun cover(id: String, left: Float, top: Float, text: String?) = CoverParams(
        null, null, null, null, null, null, null, null, text?.let { Label(it, "#ff0000", 12f) }, null, null,
        Position(left, top, 60f, 20f, 5f, 5f), null, null, null, id, null, "View", null
    )

    @Test
    fun childIsPlacedRelativeToTheRootAndTheRootAtTheOrigin() {
        val root = cover("root", 100f, 50f, null)
        val child = CustomCalloutCoverParams(data = cover("child", 130f, 60f, "Cafe"))
        var renders = 0
        val view = MapCustomCalloutHelper().createCustomCallout(
            RuntimeEnvironment.getApplication(), null, CustomCalloutCoverParams(1L, root, listOf(child))
        ) { renders++ } as ViewGroup

        val layer = view.getChildAt(0) as ViewGroup
        val (rootView, childView) = (layer.getChildAt(0) to layer.getChildAt(1) as TextView)
        assertEquals(0 to 0, (rootView.layoutParams as FrameLayout.LayoutParams).let { it.leftMargin to it.topMargin })
        // The child sits 30 and 10 from the root (130 minus 100, 60 minus 50); the margins add 5
        // on each axis, giving 35 and 15.
        assertEquals(35 to 15, (childView.layoutParams as FrameLayout.LayoutParams).let { it.leftMargin to it.topMargin })
        assertEquals("Cafe", childView.text.toString())
        // The helper rewrites the root's own left to 0, changing the params object that was passed
        // in.
        assertEquals(0f, root.position!!.left)
        // Creating the callout never calls the render callback.
        assertEquals(0, renders)
    }
}
