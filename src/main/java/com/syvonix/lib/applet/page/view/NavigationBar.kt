/*
 * A navigation bar view that inflates a fixed layout with left and right image buttons, a home
 * button, and two title rows (left-aligned and centered), each with its own progress bar. Most
 * setters act only when navigationStyle is null or "default" and otherwise leave the views
 * untouched. The UI config is read lazily, and its title gravity fixes the alignment once. Layout
 * work that depends on widths (title margins around the buttons and the capsule) is deferred with
 * post so it runs after measuring. The capsule width stored by adjustTitleWidthForCapsule feeds
 * later margin calculations.
 */
package com.syvonix.lib.applet.page.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.TextViewCompat

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.dp2px
import com.syvonix.lib.applet.modules.ext.isOnRight
import com.syvonix.lib.applet.utils.ColorUtil

class NavigationBar : FrameLayout {

    /**
     * The source depends on the process: inside the applet process FinAppEnv's config is used,
     * elsewhere FinAppClient's, which may be null. That is why every use guards with ?. The first
     * access already happens in the constructor, through setLeftButtonImage.
     */
    private val uiConfigLazy = lazy {
        if (FinAppClient.isFinAppProcess(context)) {
            FinAppEnv.finAppConfig.uiConfig
        } else {
            FinAppClient.finAppConfig?.uiConfig
        }
    }

    private val uiConfig by uiConfigLazy

    /**
     * Last measured capsule width in pixels. It is written only when adjustTitleWidthForCapsule
     * receives a capsule view, and it stays 0 until then, so margins fall back to button widths.
     */
    private var capsuleWidth: Int = 0

    /**
     * Home button state persists across setHomeButtonState calls. It starts suppressed, so the
     * home button keeps its inflated state until a call clears suppression.
     */
    private var homeBtnSuppressed: Boolean = true
    private var homeBtnColorEnabled: Boolean = false
    private var homeButtonColor: Int? = null

    /**
     * A null style counts as default, e.g. null → "default" → true, while "custom" → false.
     */
    private fun isDefaultStyle(): Boolean {
        return "default" == navigationStyle ?: "default"
    }

    var onLeftButtonClickListener: OnClickListener? = null
        set(value) {
            field = value
        }

    var onRightButtonClickListener: OnClickListener? = null
        set(value) {
            field = value
        }

    /**
     * When true, setTitle and setTitleAligned change only the text and leave row visibility to
     * adjustTitleWidthForCapsule, which shows the row once margins are set.
     */
    var adaptToCapsule: Boolean = false

    var navigationStyle: String? = null
        set(value) {
            field = value
        }

    /**
     * Only an exact CENTER_HORIZONTAL or CENTER gravity selects the centered title. A combined
     * value such as CENTER_HORIZONTAL|TOP, or a null config, gives the left title. The result is
     * computed once, so later config changes don't switch alignment.
     */
    private val centerTitleStyleLazy = lazy {
        val align = uiConfig?.navigationBarTitleTextLayoutGravity
        align == Gravity.CENTER_HORIZONTAL || align == Gravity.CENTER
    }

    private val isCenterTitleStyle by centerTitleStyleLazy

    /**
     * Uses the widest of the left button, right button, home button and stored capsule width as
     * both start and end margin, so the text stays centered. Example: 48, 48, 80 and 88 give 88 on
     * both sides. Widths are 0 before layout, which is why callers run this via post.
     */
    private fun adjustCenterTitleMargin() {
        if (isDefaultStyle()) {
            val leftWidth = findViewById<ImageButton>(R.id.leftBtn).width
            val rightWidth = findViewById<ImageButton>(R.id.rightBtn).width
            val maxWidth = leftWidth.coerceAtLeast(rightWidth)
            val homeBtnWidth = findViewById<NavigationHomeButton>(R.id.homeBtn).width
            val margin = maxWidth.coerceAtLeast(homeBtnWidth).coerceAtLeast(capsuleWidth)
            val titleLayout = findViewById<LinearLayout>(R.id.centerTitleLayout)
            val lp = titleLayout.layoutParams as ViewGroup.MarginLayoutParams
            // Only marginEnd is compared because both margins are always set together here. Params
            // are reassigned only on change, avoiding a needless relayout.
            if (lp.marginEnd != margin) {
                lp.marginEnd = margin
                lp.marginStart = margin
                findViewById<LinearLayout>(R.id.centerTitleLayout).layoutParams = lp
            }
        }
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Inflating with this as root attaches the layout's children to this FrameLayout, so every
        // later findViewById resolves from here on.
        LayoutInflater.from(context).inflate(R.layout.fin_applet_layout_navigation_bar, this)
        val defaultTextColor =
            ContextCompat.getColor(context, R.color.fin_color_bar_text_auto)
        // Initial state: the left button shows the configured or built-in back icon and is
        // visible. The right button has no image and is GONE. Everything is tinted with the
        // default bar text color.
        setLeftButtonImage(context, defaultTextColor, null, true)
        setRightButtonImage(context, defaultTextColor, null, false)
        setTitleTextColor(defaultTextColor)
        setLeftBtnColor(defaultTextColor)
        uiConfig?.run {
            clearButtonBackgrounds(this)
            setTitleTextAppearance(this)
        }
    }

    private fun clearButtonBackgrounds(uiConfig: FinAppConfig.UIConfig) {
        if (uiConfig.isClearNavigationBarNavButtonBackground) {
            findViewById<ImageButton>(R.id.leftBtn).background = null
            findViewById<ImageButton>(R.id.rightBtn).background = null
        }
    }

    private fun setTitleTextAppearance(uiConfig: FinAppConfig.UIConfig) {
        // A non-positive resource id means no appearance is configured. The style goes to both
        // title views, so switching alignment keeps the same text style.
        uiConfig.navigationBarTitleTextAppearance.takeIf { it > 0 }?.let { resId ->
            TextViewCompat.setTextAppearance(findViewById<TextView>(R.id.leftTitleTv), resId)
            TextViewCompat.setTextAppearance(findViewById<TextView>(R.id.centerTitleTv), resId)
        }
    }

    /**
     * 仅在默认样式下设置背景色
     */
    override fun setBackgroundColor(color: Int) {
        // Outside the default style, background color requests are dropped entirely.
        if (isDefaultStyle()) {
            super.setBackgroundColor(color)
        }
    }

    fun setLeftBtnColor(color: Int) {
        if (isDefaultStyle()) {
            findViewById<ImageButton>(R.id.leftBtn).setColorFilter(color)
        }
    }

    /**
     * 设置左返回按钮
     */
    fun setLeftButtonIcon(resId: Int?) {
        // Passing null hides the left button, since visible is false, while the icon still falls
        // back to the configured or built-in one. The tint is null, so the existing color filter
        // is kept.
        setLeftButtonImage(context, null, resId, resId != null)
    }

    fun setLeftButtonVisible(visible: Boolean) {
        if (visible) findViewById<ImageButton>(R.id.leftBtn).visibility = View.VISIBLE
        else findViewById<ImageButton>(R.id.leftBtn).visibility = View.GONE
    }

    /**
     * Passing null or 0 clears the image, and a null resId hides the button. The title margin is
     * then recomputed from the right button's width.
     */
    fun setRightButtonIcon(resId: Int?) {
        setRightButtonImage(context, null, resId, resId != null)
        adjustTitleWidthForCapsule(null, findViewById<ImageButton>(R.id.rightBtn))
    }

    fun setRightButtonVisible(visible: Boolean) {
        if (visible) findViewById<ImageButton>(R.id.rightBtn).visibility = View.VISIBLE
        else findViewById<ImageButton>(R.id.rightBtn).visibility = View.GONE
    }

    /**
     * 设置标题
     */
    fun setTitle(title: CharSequence?) {
        // Shows the row matching the configured alignment but, unlike setTitleAligned, does not
        // hide the other row.
        if (isDefaultStyle()) {
            if (isCenterTitleStyle) {
                if (!adaptToCapsule) {
                    findViewById<LinearLayout>(R.id.centerTitleLayout).visibility = View.VISIBLE
                }
                findViewById<TextView>(R.id.centerTitleTv).text = title
            } else {
                if (!adaptToCapsule) {
                    findViewById<LinearLayout>(R.id.leftTitleLayout).visibility = View.VISIBLE
                }
                findViewById<TextView>(R.id.leftTitleTv).text = title
            }
        }
    }

    /**
     * 设置标题颜色
     */
    fun setTitleTextColor(color: Int) {
        if (isDefaultStyle()) {
            if (isCenterTitleStyle) {
                findViewById<TextView>(R.id.centerTitleTv).setTextColor(color)
            } else {
                findViewById<TextView>(R.id.leftTitleTv).setTextColor(color)
            }
            // The right button and the active progress bar follow the title color. The left button
            // is tinted separately through setLeftBtnColor.
            findViewById<ImageButton>(R.id.rightBtn).setColorFilter(color)
            // indeterminateTintList needs API 21, so older versions tint the indeterminate
            // drawable directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val stateList = ColorStateList.valueOf(color)
                if (isCenterTitleStyle) {
                    findViewById<ProgressBar>(R.id.centerProgressBar).indeterminateTintList =
                        stateList
                } else {
                    findViewById<ProgressBar>(R.id.leftProgressBar).indeterminateTintList =
                        stateList
                }
            } else {
                if (isCenterTitleStyle) {
                    DrawableCompat.setTint(
                        findViewById<ProgressBar>(R.id.centerProgressBar).indeterminateDrawable,
                        color
                    )
                } else {
                    DrawableCompat.setTint(
                        findViewById<ProgressBar>(R.id.leftProgressBar).indeterminateDrawable,
                        color
                    )
                }
            }
        }
    }

    /**
     * Unlike the title setters, this is not gated on style, and it picks the bar by configured
     * alignment, not by the last setTitleAligned choice.
     */
    fun showProgressBar() {
        if (isCenterTitleStyle) {
            findViewById<ProgressBar>(R.id.centerProgressBar).visibility = View.VISIBLE
        } else {
            findViewById<ProgressBar>(R.id.leftProgressBar).visibility = View.VISIBLE
        }
    }

    fun hideProgressBar() {
        if (isCenterTitleStyle) {
            findViewById<ProgressBar>(R.id.centerProgressBar).visibility = View.GONE
        } else {
            findViewById<ProgressBar>(R.id.leftProgressBar).visibility = View.GONE
        }
    }

    private fun setRightButtonImage(context: Context, tint: Int?, resId: Int?, visible: Boolean) {
        // A null or 0 resId gives no drawable, which clears the button image.
        val rightBtnRes = if ((resId ?: 0) != 0) {
            ContextCompat.getDrawable(context, resId ?: 0)
        } else {
            null
        }
        tint?.let {
            findViewById<ImageButton>(R.id.rightBtn).setColorFilter(it)
        }
        // mutate gives this button its own drawable state, so the color filter doesn't leak to
        // other users of the same resource.
        findViewById<ImageButton>(R.id.rightBtn).setImageDrawable(rightBtnRes?.mutate())
        // The click handler is installed once and reads onRightButtonClickListener at click time,
        // so later reassignments take effect without rewiring.
        if (!findViewById<ImageButton>(R.id.rightBtn).hasOnClickListeners()) {
            findViewById<ImageButton>(R.id.rightBtn).setOnClickListener {
                onRightButtonClickListener?.onClick(it)
            }
        }
        findViewById<ImageButton>(R.id.rightBtn).visibility =
            if (!visible) View.GONE else View.VISIBLE
    }

    private fun setLeftButtonImage(context: Context, tint: Int?, resId: Int?, visible: Boolean) {
        // Icon priority is the explicit resId, then the configured back image, then
        // fin_applet_nav_back. Example: a null resId and a config value of 0 give the built-in
        // back drawable.
        val drawable = if ((resId
                ?: uiConfig?.navigateBarBackImageRes ?: 0) != 0
        ) {
            ContextCompat.getDrawable(context, resId ?: uiConfig?.navigateBarBackImageRes ?: 0)
        } else {
            ContextCompat.getDrawable(context, R.drawable.fin_applet_nav_back)
        }
        tint?.let {
            findViewById<ImageButton>(R.id.leftBtn).setColorFilter(it)
        }
        findViewById<ImageButton>(R.id.leftBtn).setImageDrawable(drawable?.mutate())
        if (!findViewById<ImageButton>(R.id.leftBtn).hasOnClickListeners()) {
            findViewById<ImageButton>(R.id.leftBtn).setOnClickListener {
                // A set listener receives the click exclusively. Without one, the click falls back
                // to goBack on the view's context.
                onLeftButtonClickListener?.also { listener ->
                    listener.onClick(it)
                }.let { listener ->
                    if (listener == null) {
                        goBack(it.context)
                    }
                }
            }
        }
        findViewById<ImageButton>(R.id.leftBtn).visibility = if (visible) View.VISIBLE else View.GONE
        // The icon change can alter the button width, so centered margins are recomputed after the
        // next layout pass.
        if (isCenterTitleStyle) {
            findViewById<ImageButton>(R.id.leftBtn).post {
                adjustCenterTitleMargin()
            }
        }
    }

    /**
     * 自行修改左按钮着色
     * @param tint 着色颜色
     */
    fun setLeftButtonTint(context: Context, tint: Int?) {
        if (!isDefaultStyle()) {
            return
        }
        setLeftButtonImage(context, tint, null, true)
    }

    /**
     * 隐藏左返回按钮
     */
    fun hideLeftButton() {
        // The config can force the back button to stay. This method then does nothing, though
        // setLeftButtonVisible(false) still hides it.
        if (uiConfig?.isAlwaysShowBackInDefaultNavigationBar == true) return
        findViewById<ImageButton>(R.id.leftBtn).visibility = View.GONE
    }

    private fun hideHomeButton() {
        findViewById<NavigationHomeButton>(R.id.homeBtn).visibility = View.GONE
    }

    /**
     * 更新主页按钮状态，按需显示或隐藏
     */
    fun setHomeButtonState(suppressed: Boolean?, colorEnabled: Boolean?, buttonColor: Int?) {
        // Null arguments keep stored values, so callers can update one field at a time, and values
        // are stored even while suppressed. Example: (false, true, white) shows the button; a
        // later (null, false, null) hides it.
        suppressed?.also { this.homeBtnSuppressed = suppressed }
        colorEnabled?.also { this.homeBtnColorEnabled = colorEnabled }
        buttonColor?.also { this.homeButtonColor = buttonColor }
        if (homeBtnSuppressed) {
            return
        }
        val color = homeButtonColor
        if (homeBtnColorEnabled && color != null) {
            showHomeButton(context, color)
        } else {
            hideHomeButton()
        }
    }

    private fun showHomeButton(context: Context, color: Int) {
        if (!isDefaultStyle()) {
            return
        }
        if (uiConfig?.isHideBackHome == true) return
        // The style string follows the brightness of the color: "light" when ColorUtil reports a
        // light color, "dark" otherwise.
        if (ColorUtil.isLightColor(color)) {
            findViewById<NavigationHomeButton>(R.id.homeBtn).setButtonStyle("light")
        } else {
            findViewById<NavigationHomeButton>(R.id.homeBtn).setButtonStyle("dark")
        }
        // Installed only once, so it captures the context of the first call. In FinAppHomeActivity
        // it ends hosting; elsewhere it goes back.
        if (findViewById<NavigationHomeButton>(R.id.homeBtn).onButtonClickListener == null) {
            findViewById<NavigationHomeButton>(R.id.homeBtn).onButtonClickListener = OnClickListener {
                if (context is FinAppHomeActivity) {
                    context.appHost.finishHosting()
                } else {
                    goBack(context)
                }
            }
        }
        findViewById<NavigationHomeButton>(R.id.homeBtn).visibility = View.VISIBLE
        val lp = findViewById<NavigationHomeButton>(R.id.homeBtn).layoutParams as RelativeLayout.LayoutParams
        // When leftBtn.isOnRight() is true, the start margin is 0. Otherwise
        // navHomeConfig.leftMargin is converted with dp2px.
        val isOnRight = findViewById<ImageButton>(R.id.leftBtn).isOnRight()
        lp.marginStart = if (!isOnRight) {
            this.dp2px(findViewById<NavigationHomeButton>(R.id.homeBtn).navHomeConfig.leftMargin)
        } else 0
        findViewById<NavigationHomeButton>(R.id.homeBtn).layoutParams = lp
        if (isCenterTitleStyle) {
            findViewById<NavigationHomeButton>(R.id.homeBtn).post {
                adjustCenterTitleMargin()
            }
        }
    }

    fun goBack(context: Context?) {
        // Walks the ContextWrapper chain until an Activity is found and calls onBackPressed. A
        // chain ending in a non-Activity does nothing. The Activity check must come first because
        // Activity is itself a ContextWrapper.
        if (context is Activity) {
            context.onBackPressed()
            return
        } else if (context is ContextWrapper) {
            goBack(context.baseContext)
            return
        }
    }

    /**
     * Alignment here is chosen per call, but the color, progress and margin methods still follow
     * the configured isCenterTitleStyle.
     */
    fun setTitleAligned(title: CharSequence?, isCenter: Boolean) {
        if (isDefaultStyle()) {
            if (isCenter) {
                if (!adaptToCapsule) {
                    findViewById<LinearLayout>(R.id.leftTitleLayout).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.centerTitleLayout).visibility = View.VISIBLE
                }
                findViewById<TextView>(R.id.centerTitleTv).text = title
            } else {
                if (!adaptToCapsule) {
                    findViewById<LinearLayout>(R.id.centerTitleLayout).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.leftTitleLayout).visibility = View.VISIBLE
                }
                findViewById<TextView>(R.id.leftTitleTv).text = title
            }
        }
    }

    fun adjustTitleWidthForCapsule(capsuleView: CapsuleView?, rightBtn: ImageButton?) {
        // The capsule view is preferred over the right button, and only a capsule's width is
        // stored. For the left title, the end margin is the larger of the measured width and
        // capsuleWidth: a 48 px right button with a capsuleWidth of 88 gives 88.
        val v = capsuleView ?: rightBtn
        if (isDefaultStyle() && v != null) {
            v.post {
                val width = v.width
                if (v == capsuleView) {
                    capsuleWidth = width
                }
                if (isCenterTitleStyle) {
                    adjustCenterTitleMargin()
                    findViewById<LinearLayout>(R.id.centerTitleLayout).visibility = View.VISIBLE
                } else {
                    val titleLayout = findViewById<LinearLayout>(R.id.leftTitleLayout)
                    val lp = titleLayout.layoutParams as ViewGroup.MarginLayoutParams
                    if (lp.marginEnd != width.coerceAtLeast(capsuleWidth)) {
                        lp.marginEnd = width.coerceAtLeast(capsuleWidth)
                        findViewById<LinearLayout>(R.id.leftTitleLayout).layoutParams = lp
                    }
                    findViewById<LinearLayout>(R.id.leftTitleLayout).visibility = View.VISIBLE
                }
            }
        }
    }
}
