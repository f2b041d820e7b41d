/*
 * Wraps every content view in a SwipeBackLayout so that an edge swipe can close the activity. On
 * an edge touch it saves the window background, hides the keyboard and makes the window
 * translucent. When scrolling returns to idle it restores that background and makes the window
 * opaque again. A completed swipe sets a flag and goes back, and finish then skips the exit
 * animation.
 */
package com.syvonix.lib.applet.modules.base

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.core.swipeback.SwipeBackHelper
import com.syvonix.lib.applet.core.swipeback.SwipeBackLayout
import com.syvonix.lib.applet.core.swipeback.SwipeBackLayout.SwipeBackListener
import com.syvonix.lib.applet.modules.ext.ActivityHelper

open class SwipeBackActivity : BaseActivity(), SwipeBackListener {

    /**
     * Filled in onEdgeTouch and put back when the scroll state returns to idle.
     */
    private var backgroundDrawable: Drawable? = null

    /**
     * Set only by a completed swipe and never cleared, so every later finish also skips the
     * animation.
     */
    private var isSwipeBack = false

    /**
     * Reading this before any setContentView call throws UninitializedPropertyAccessException.
     */
    lateinit var finSwipeBackLayout: SwipeBackLayout

    /**
     * Each call builds a new layout and replaces the field, so the field refers to the most recent
     * content view.
     */
    private fun configFinSwipeBackLayout(view: View): SwipeBackLayout {
        finSwipeBackLayout = SwipeBackLayout(this)
        val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        )
        finSwipeBackLayout.layoutParams = lp
        finSwipeBackLayout.setSwipeBackListener(this)
        finSwipeBackLayout.setEnableGesture(true)
        finSwipeBackLayout.setContentView(view)
        finSwipeBackLayout.addView(view)
        return finSwipeBackLayout
    }

    override fun finish() {
        super.finish()
        if (isSwipeBack) {
            overridePendingTransition(0, 0)
        }
    }

    override fun setContentView(layoutResID: Int) {
        // With a null parent, the layout_* attributes of the XML root are ignored; the root fills
        // the wrapper instead.
        val rootView = layoutInflater.inflate(layoutResID, null)
        super.setContentView(configFinSwipeBackLayout(rootView))
    }

    override fun setContentView(view: View) {
        super.setContentView(configFinSwipeBackLayout(view))
    }

    override fun onContentViewSwipedBack() {
        isSwipeBack = true
        onBackPressed()
    }

    override fun onScrollStateChange(state: Int, scrollPercent: Float) {
        // Idle: restore the window background and drop translucency
        if (state == 0) {
            window.decorView.background = backgroundDrawable
            SwipeBackHelper.convertFromTranslucent(this)
        }
    }

    override fun onScrollOverThreshold() {

    }

    /**
     * Runs as a swipe starts, so the window is translucent before the content moves.
     */
    override fun onEdgeTouch(edge: Int) {
        backgroundDrawable = window.decorView.background
        ActivityHelper.hideSoftInput(this)
        SwipeBackHelper.convertToTranslucent(this)
    }
}
