/*
 * A vertical, centered panel that inflates an icon above an Indicator bar row. It stays hidden
 * until show sets the icon and the bar count and makes it visible. setProgress passes straight to
 * the Indicator. hide only changes visibility, keeping the last icon and bar count.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.syvonix.lib.applet.R

internal class IndicatorView : LinearLayout {

    private val icon: ImageView
    private val indicator: Indicator

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    init {
        val density = context.resources.displayMetrics.density
        orientation = VERTICAL
        gravity = Gravity.CENTER
        visibility = View.GONE
        LayoutInflater.from(context).inflate(R.layout.fin_applet_layout_indicator_view, this, true)
        // The !! makes construction fail if the inflated layout lacks an icon or indicator view.
        icon = findViewById<ImageView>(R.id.icon)!!
        indicator = findViewById<Indicator>(R.id.indicator)!!
    }

    fun show(iconRes: Int, max: Int) {
        icon.setImageResource(iconRes)
        indicator.setMax(max)
        visibility = View.VISIBLE
    }

    fun setProgress(progress: Int) {
        indicator.setProgress(progress)
    }

    fun hide() {
        visibility = View.GONE
    }

    companion object

}
