/*
 * Builds a home button for the navigation bar. Its size, corner radius, border, colours and icons
 * come from a config chosen by process: the environment config inside the applet process,
 * otherwise the client config, and defaults if neither supplies one. Each constructor adds the
 * inner ImageButton, applies the dark style and routes its clicks to onButtonClickListener.
 * setButtonStyle swaps between two lazily built backgrounds, each a press-aware fill under a
 * stroked outline.
 */
package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageButton
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.DensityUtils

class NavigationHomeButton : FrameLayout {

    private val button = ImageButton(context)

    var onButtonClickListener: OnClickListener? = null

    constructor(context: Context) : super(context) {
        // Property initializers and lazy delegates run before a secondary constructor body, so
        // button and navHomeConfig are ready here; width and height are converted from dp to
        // pixels.
        addView(button, LayoutParams(DensityUtils.dp2px(this, navHomeConfig.width), DensityUtils.dp2px(this, navHomeConfig.height)))
        setButtonStyle("dark")
        // The listener is read at click time, so it may be set after construction; while it is
        // null, clicks are ignored.
        button.setOnClickListener { onButtonClickListener?.onClick(it) }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        addView(button, LayoutParams(DensityUtils.dp2px(this, navHomeConfig.width), DensityUtils.dp2px(this, navHomeConfig.height)))
        setButtonStyle("dark")
        button.setOnClickListener { onButtonClickListener?.onClick(it) }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        addView(button, LayoutParams(DensityUtils.dp2px(this, navHomeConfig.width), DensityUtils.dp2px(this, navHomeConfig.height)))
        setButtonStyle("dark")
        button.setOnClickListener { onButtonClickListener?.onClick(it) }
    }

    /**
     * Resolved once on first use and then cached, so this view does not see later config changes.
     */
    val navHomeConfig by lazy {
            val invoke = if (FinAppClient.isFinAppProcess(context))
                FinAppEnv.finAppConfig.uiConfig?.navHomeConfig
            else
                FinAppClient.finAppConfig?.uiConfig?.navHomeConfig

            invoke ?: FinAppConfig.UIConfig.NavHomeConfig()
    }

    private val btnLightBackground by lazy {
        val border = StateListDrawable().apply {
            // For example, if borderWidth converts to 2 px and cornerRadius to 8 px, the fill
            // radius is 2 / 2 + 8 = 9 px while the stroke layer keeps 8 px.
            val r = adjustedButtonBgRadius
            val stateDrawable0 = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = r
                setColor(0x4DFFFFFF)
            }
            // The pressed entry is added first because StateListDrawable uses the first matching
            // entry. While pressed, a translucent white fill replaces bgLightColor.
            addState(intArrayOf(android.R.attr.state_pressed), stateDrawable0)

            val stateDrawable1 = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = r
                setColor(navHomeConfig.bgLightColor)
            }
            // A negated attribute matches when the view is not pressed.
            addState(intArrayOf(-android.R.attr.state_pressed), stateDrawable1)
        }

        val color = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = DensityUtils.dp2px(this@NavigationHomeButton, navHomeConfig.cornerRadius).toFloat()
            setStroke(DensityUtils.dp2px(this@NavigationHomeButton, navHomeConfig.borderWidth), navHomeConfig.borderLightColor)
        }

        // Later layers draw on top, so the stroke outline sits over the fill.
        LayerDrawable(arrayOf(border, color))
    }

    /**
     * Same structure as the light background, with a translucent black pressed fill and the dark
     * colours from the config.
     */
    private val btnDarkBackground by lazy {
        val border = StateListDrawable().apply {
            val d = adjustedButtonBgRadius
            val stateDrawable0 = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = d
                setColor(0x1A000000)
            }
            addState(intArrayOf(android.R.attr.state_pressed), stateDrawable0)

            val stateDrawable1 = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = d
                setColor(navHomeConfig.bgDarkColor)
            }
            addState(intArrayOf(-android.R.attr.state_pressed), stateDrawable1)
        }

        val color = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = DensityUtils.dp2px(this@NavigationHomeButton, navHomeConfig.cornerRadius).toFloat()
            setStroke(DensityUtils.dp2px(this@NavigationHomeButton, navHomeConfig.borderWidth), navHomeConfig.borderDarkColor)
        }

        LayerDrawable(arrayOf(border, color))
    }

    // Background radius extended by half the border width so the fill sits under the stroke
    private val adjustedButtonBgRadius: Float
        get() = DensityUtils.dp2px(this, navHomeConfig.borderWidth) / 2f + DensityUtils.dp2px(this, navHomeConfig.cornerRadius)

    /**
     * Only the exact string "light" selects the light look; any other value falls back to dark.
     * The cached drawables are reused on every call.
     */
    fun setButtonStyle(type: String) {
        if (type == "light") {
            button.background = btnLightBackground
            button.setImageResource(navHomeConfig.lightImage)
        } else {
            button.background = btnDarkBackground
            button.setImageResource(navHomeConfig.darkImage)
        }
    }
}
