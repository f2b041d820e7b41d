/*
 * Walks up from the view's parent and returns the first ancestor that is a ScrollView,
 * HorizontalScrollView, ViewPager, AbsListView or RecyclerView. A detached view yields null.
 */
package com.syvonix.lib.applet.utils

import android.view.View
import android.view.ViewParent
import android.widget.AbsListView
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

fun getNonScrollableParent(view: View): ViewParent? {
    val viewParent = view.parent
    return if (viewParent != null) {
        if (viewParent is ScrollView
            || viewParent is HorizontalScrollView
            || viewParent is ViewPager
            || viewParent is AbsListView
            || viewParent is RecyclerView
        ) {
            viewParent
        } else {
            if (viewParent is View) {
                getNonScrollableParent(viewParent as View)
            } else {
                // A parent that is not a View ends the walk, so an attached view with no scrolling
                // ancestor gets this top-level parent back rather than null.
                viewParent
            }
        }
    } else {
        null
    }
}
