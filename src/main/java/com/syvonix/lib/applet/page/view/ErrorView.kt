/*
 * Inflates an error layout into this frame and forwards taps on its next button to an optional
 * callback. Setters change the title text and whether that button shows.
 */
package com.syvonix.lib.applet.page.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R

class ErrorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    var callback: Callback? = null

    init {
        inflate(context, R.layout.fin_applet_error_view, this)
        // The callback is read at tap time, so it may be set after construction; with none set,
        // taps do nothing.
        findViewById<Button>(R.id.btnNext).setOnClickListener {
            callback?.onNext()
        }
    }

    fun setNextVisible(visible: Boolean) {
        findViewById<Button>(R.id.btnNext).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.tvTitle).text = title
    }

    interface Callback {
        fun onNext()
    }
}
