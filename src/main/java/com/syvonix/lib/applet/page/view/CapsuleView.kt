/*
 * Renders a capsule-shaped pair of "more" and "close" buttons, sized and coloured from the app's
 * capsule config, and shows a blinking icon over the "more" button while some resource is in use.
 * Callers register uses by id through addUsing and removeUsing. The insertion-ordered uses map
 * decides which icon is shown: the last entry wins. showUsing swaps the icon and starts a shared
 * alpha animator. removeUsing can hold a switch or hide until the current icon has blinked twice,
 * either through the pendingHide flag, which the animator listener reads, or through a delayed
 * runnable. setButtonStyle and setButtonVisibility both end in updateButtonBackgrounds, which
 * picks drawables from the current style and from which buttons are visible.
 */
package com.syvonix.lib.applet.page.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.dp2px
import com.syvonix.lib.applet.modules.ext.isVisible

class CapsuleView : FrameLayout {

    /**
     * Nullable, unlike the other child lookups, so applySizes and setButtonVisibility dereference
     * it with !!, which relies on the inflated layout containing this id.
     */
    val buttonContainer: View? by lazy { findViewById<View>(R.id.rl_button_container) }
    private val border by lazy { findViewById<View>(R.id.border) }
    private val divider by lazy { findViewById<View>(R.id.divider) }
    private val dividerContainer by lazy { findViewById<View>(R.id.fl_divider) }
    private val moreIv by lazy { findViewById<ImageView>(R.id.iv_more) }
    private val moreButton by lazy { findViewById<View>(R.id.rl_more) }
    private val closeIv by lazy { findViewById<ImageView>(R.id.iv_close) }
    private val closeButton by lazy { findViewById<View>(R.id.fl_close) }
    private val usingImageView by lazy { findViewById<ImageView>(R.id.iv_using) }
    /**
     * Insertion order matters: the last value is the one displayed, and addUsing removes before
     * re-putting so a re-added id moves to the end.
     */
    private val uses by lazy { linkedMapOf<Int, UsingType>() }
    /**
     * Only a stroke is set on this drawable, so the border is an outline around the buttons; the
     * corner radius and stroke width are converted from dp with the same config values as the dark
     * variant.
     */
    private val borderLightBackground by lazy {
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp2px(capsuleConfig.capsuleCornerRadius).toFloat()
            setStroke(
                dp2px(capsuleConfig.capsuleBorderWidth),
                capsuleConfig.capsuleBorderLightColor
            )
        }
    }
    private val borderDarkBackground by lazy {
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp2px(capsuleConfig.capsuleCornerRadius).toFloat()
            setStroke(
                dp2px(capsuleConfig.capsuleBorderWidth),
                capsuleConfig.capsuleBorderDarkColor
            )
        }
    }
    /**
     * cornerRadii holds x/y pairs for top-left, top-right, bottom-right and bottom-left, so this
     * rounds only the left corners, for the "more" button when both buttons show.
     */
    private val leftBtnLightBackground by lazy {
        StateListDrawable().apply {
            val r = adjustedButtonBgRadius
            addState(
                intArrayOf(android.R.attr.state_pressed),
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(0x4DFFFFFF)
                    cornerRadii = floatArrayOf(
                        r, r, 0f, 0f, 0f, 0f, r, r
                    )
                }
            )
            // The negated attribute matches the not-pressed state; StateListDrawable uses the
            // first matching entry, so the pressed entry must be added first.
            addState(
                intArrayOf(-android.R.attr.state_pressed),
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(capsuleConfig.capsuleBgLightColor)
                    cornerRadii = floatArrayOf(
                        r, r, 0f, 0f, 0f, 0f, r, r
                    )
                }
            )
        }
    }
    /**
     * Dark counterpart of the left background: the same corner layout, with a different fixed
     * pressed color and the dark configured fill.
     */
    private val leftBtnDarkBackground by lazy {
        StateListDrawable().apply {
            val r = adjustedButtonBgRadius
            addState(
                intArrayOf(android.R.attr.state_pressed),
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(0x1A000000)
                    cornerRadii = floatArrayOf(
                        r, r, 0f, 0f, 0f, 0f, r, r
                    )
                }
            )
            addState(
                intArrayOf(-android.R.attr.state_pressed),
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(capsuleConfig.capsuleBgDarkColor)
                    cornerRadii = floatArrayOf(
                        r, r, 0f, 0f, 0f, 0f, r, r
                    )
                }
            )
        }
    }
    /**
     * Mirror of the left background: only the top-right and bottom-right corners are rounded, for
     * the "close" button beside the "more" button.
     */
    private val rightBtnLightBackground by lazy {
        StateListDrawable().apply {
            val r = adjustedButtonBgRadius
            addState(
                intArrayOf(android.R.attr.state_pressed),
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(0x4DFFFFFF)
                    cornerRadii = floatArrayOf(
                        0f, 0f, r, r, r, r, 0f, 0f
                    )
                }
            )
            addState(
                intArrayOf(-android.R.attr.state_pressed),
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(capsuleConfig.capsuleBgLightColor)
                    cornerRadii = floatArrayOf(
                        0f, 0f, r, r, r, r, 0f, 0f
                    )
                }
            )
        }
    }
    private val rightBtnDarkBackground by lazy {
        StateListDrawable().apply {
            val r = adjustedButtonBgRadius
            addState(
                intArrayOf(android.R.attr.state_pressed),
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(0x1A000000)
                    cornerRadii = floatArrayOf(
                        0f, 0f, r, r, r, r, 0f, 0f
                    )
                }
            )
            addState(
                intArrayOf(-android.R.attr.state_pressed),
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(capsuleConfig.capsuleBgDarkColor)
                    cornerRadii = floatArrayOf(
                        0f, 0f, r, r, r, r, 0f, 0f
                    )
                }
            )
        }
    }
    /**
     * Used when only one button is visible, so all four corners take the same radius.
     */
    private val oneBtnLightBackground by lazy {
        StateListDrawable().apply {
            val r = adjustedButtonBgRadius
            addState(
                intArrayOf(android.R.attr.state_pressed),
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(0x4DFFFFFF)
                    cornerRadius = r
                }
            )
            addState(
                intArrayOf(-android.R.attr.state_pressed),
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(capsuleConfig.capsuleBgLightColor)
                    cornerRadius = r
                }
            )
        }
    }
    private val oneBtnDarkBackground by lazy {
        StateListDrawable().apply {
            val r = adjustedButtonBgRadius
            addState(
                intArrayOf(android.R.attr.state_pressed),
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(0x1A000000)
                    cornerRadius = r
                }
            )
            addState(
                intArrayOf(-android.R.attr.state_pressed),
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(capsuleConfig.capsuleBgDarkColor)
                    cornerRadius = r
                }
            )
        }
    }

    /**
     * Falls back to a default CapsuleConfig when uiConfig or its capsule config is null; being
     * lazy, it is read once, on first use in the constructor's applySizes, so later changes to the
     * global config do not reach an existing view.
     */
    private val capsuleConfig by lazy {
        val config = FinAppEnv.finAppConfig.uiConfig
        config?.capsuleConfig ?: FinAppConfig.UIConfig.CapsuleConfig()
    }

    /**
     * Half the border stroke plus the corner radius, in pixels; for example, if dp2px gives 2 for
     * the border width and 10 for the corner radius, r is 2 / 2 + 10 = 11.
     */
    private val adjustedButtonBgRadius: Float
        get() = dp2px(capsuleConfig.capsuleBorderWidth).toFloat() / 2 +
                dp2px(capsuleConfig.capsuleCornerRadius).toFloat()

    /**
     * Shows the newest remaining use without starting the animator. removeUsing posts it after a
     * delay, and showUsing, hideUsing and removeUsing remove it so a stale switch cannot fire
     * later.
     */
    private val showLastUsingRunnable by lazy {
        object : Runnable {
            override fun run() {
                showUsing(uses.values.last(), false)
            }
        }

    }

    /**
     * Created on the first showUsing and then reused; while it is null, hideUsing treats the icon
     * as never shown and returns at once.
     */
    private var blinkAnimator: ObjectAnimator? = null

    // Number of blink repeats since the animator was last started
    private var usingCount = 0

    var onMoreButtonClickListener: OnClickListener? = null

    var onCloseButtonClickListener: OnClickListener? = null

    /**
     * Drawable id of the icon last shown, which getCurrentUsing maps back to a UsingType;
     * hideUsing resets it to null.
     */
    private var usingIconRes: Int? = null

    /**
     * Set by removeUsing when the last use goes away mid-blink; the animator listener then hides
     * the icon on the next even repeat or on cancel.
     */
    private var pendingHide = false

    /**
     * Set once showUsing has started the animator, so that resumeAnimator restarts blinking only
     * when an icon was showing; hideUsing clears it.
     */
    private var animatorPending = false

    /**
     * Only "light" selects the light drawables; any other string is handled as dark.
     */
    private var buttonStyle = "dark"

    /**
     * The layout must be inflated before applySizes, because the lazy findViewById properties
     * resolve against the inflated children. setButtonStyle("dark") also sets the first button
     * backgrounds. The click handlers read the listener properties at click time, so listeners can
     * be assigned after construction.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.fin_applet_layout_capsule, this)
        applySizes()
        setButtonStyle("dark")
        moreButton.setOnClickListener {
            onMoreButtonClickListener?.onClick(it)
        }
        closeButton.setOnClickListener {
            onCloseButtonClickListener?.onClick(it)
        }
    }

    /**
     * Same setup as the context-only constructor, for inflation from XML.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.fin_applet_layout_capsule, this)
        applySizes()
        setButtonStyle("dark")
        moreButton.setOnClickListener {
            onMoreButtonClickListener?.onClick(it)
        }
        closeButton.setOnClickListener {
            onCloseButtonClickListener?.onClick(it)
        }
    }

    /**
     * Same setup again; defStyleAttr only reaches the FrameLayout superclass.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(getContext()).inflate(R.layout.fin_applet_layout_capsule, this)
        applySizes()
        setButtonStyle("dark")
        moreButton.setOnClickListener {
            onMoreButtonClickListener?.onClick(it)
        }
        closeButton.setOnClickListener {
            onCloseButtonClickListener?.onClick(it)
        }
    }

    /**
     * Stops blinking when the view leaves the window; if a hide was pending, the cancel callback
     * runs hideUsing.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        blinkAnimator?.cancel()
    }

    /**
     * The in-use icon keeps its current drawable here; it takes the new style's drawable only the
     * next time showUsing runs.
     */
    fun setButtonStyle(type: String) {
        buttonStyle = type
        if ("light" == type) {
            border.background = borderLightBackground
            divider.setBackgroundColor(capsuleConfig.capsuleDividerLightColor)
            dividerContainer.setBackgroundColor(capsuleConfig.capsuleBgLightColor)
            moreIv.setImageResource(capsuleConfig.moreLightImage)
            closeIv.setImageResource(capsuleConfig.closeLightImage)
        } else {
            border.background = borderDarkBackground
            divider.setBackgroundColor(capsuleConfig.capsuleDividerDarkColor)
            dividerContainer.setBackgroundColor(capsuleConfig.capsuleBgDarkColor)
            moreIv.setImageResource(capsuleConfig.moreDarkImage)
            closeIv.setImageResource(capsuleConfig.closeDarkImage)
        }
        updateButtonBackgrounds()
    }

    /**
     * The flags are cleared before cancel() so that onAnimationCancel, which sees pendingHide as
     * false, does not call back into hideUsing. The uses map is left untouched.
     */
    private fun hideUsing() {
        blinkAnimator ?: return
        pendingHide = false
        animatorPending = false
        // Without this, a queued switch could show an icon again after it was hidden.
        removeCallbacks(showLastUsingRunnable)
        blinkAnimator?.cancel()
        usingIconRes = null
        usingImageView.visibility = View.GONE
        moreIv.visibility = View.VISIBLE
    }

    /**
     * Converts every configured dp size to pixels. The divider slot is exactly as wide as the
     * border stroke, and each icon is square, using its width for both dimensions. The casts
     * require the layout to give these children margin-capable params.
     */
    private fun applySizes() {
        val borderWidth = dp2px(capsuleConfig.capsuleBorderWidth)

        (buttonContainer!!.layoutParams as MarginLayoutParams).run {
            width = dp2px(capsuleConfig.capsuleWidth)
            height = dp2px(capsuleConfig.capsuleHeight)
            marginEnd = dp2px(capsuleConfig.capsuleRightMargin)
            // The params are assigned back so the view requests a new layout with the changed
            // values.
            buttonContainer!!.layoutParams = this
        }
        (dividerContainer.layoutParams as MarginLayoutParams).run {
            width = borderWidth
            dividerContainer.layoutParams = this
        }
        (moreIv.layoutParams as MarginLayoutParams).run {
            width = dp2px(capsuleConfig.moreBtnWidth)
            height = dp2px(capsuleConfig.moreBtnWidth)
            marginStart = dp2px(capsuleConfig.moreBtnLeftMargin)
            moreIv.layoutParams = this
        }
        (closeIv.layoutParams as MarginLayoutParams).run {
            width = dp2px(capsuleConfig.closeBtnWidth)
            height = dp2px(capsuleConfig.closeBtnWidth)
            marginStart = dp2px(capsuleConfig.closeBtnLeftMargin)
            closeIv.layoutParams = this
        }
    }

    /**
     * Creates the animator once: alpha runs between 1.0 and 0.4 with each pass lasting 1000 ms,
     * reversing direction on every repeat with no end.
     */
    private fun ensureBlinkAnimator() {
        if (blinkAnimator != null) {
            return
        }
        blinkAnimator = ObjectAnimator.ofFloat(usingImageView, "alpha", 1.0f, 0.4f).apply {
            this.duration = 1000
            this.interpolator = LinearInterpolator()
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            reverse()
            // With REVERSE, each repeat is one half-cycle, so an even usingCount means the icon
            // has completed full fade-out-and-back cycles.
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    usingCount = 0
                }

                // Covers the case where the animator is cancelled, for example on detach or when
                // the "more" button is hidden, while a hide is waiting for a repeat that will
                // never come.
                override fun onAnimationCancel(animation: Animator) {
                    if (pendingHide) {
                        hideUsing()
                    }
                }

                // For example, when pendingHide is set at count 1, the next repeat brings it to 2
                // and hides the icon, about one second later.
                override fun onAnimationRepeat(animation: Animator) {
                    usingCount++
                    if (pendingHide && usingCount % 2 == 0) {
                        hideUsing()
                    }
                }
            })
        }
    }

    /**
     * When neither button reports visible, no background is changed.
     */
    private fun updateButtonBackgrounds() {
        if ("light" == buttonStyle) {
            when {
                moreButton.isVisible && closeButton.isVisible -> {
                    moreButton.background = leftBtnLightBackground
                    closeButton.background = rightBtnLightBackground
                }
                moreButton.isVisible -> {
                    moreButton.background = oneBtnLightBackground
                }
                closeButton.isVisible -> {
                    closeButton.background = oneBtnLightBackground
                }
            }
        } else {
            when {
                moreButton.isVisible && closeButton.isVisible -> {
                    moreButton.background = leftBtnDarkBackground
                    closeButton.background = rightBtnDarkBackground
                }
                moreButton.isVisible -> {
                    moreButton.background = oneBtnDarkBackground
                }
                closeButton.isVisible -> {
                    closeButton.background = oneBtnDarkBackground
                }
            }
        }
    }

    /**
     * The container gets the full configured width for two buttons, half of it for one button and
     * 0 when both are hidden; for example, a capsuleWidth of 88 gives 88 dp or 44 dp. Blinking is
     * cancelled whenever the "more" button, which carries the icon, is gone, and resumed only if
     * it had been started.
     */
    fun setButtonVisibility(showMoreButton: Boolean, showCloseButton: Boolean) {
        val newButtonContainerWidth = when {
            showMoreButton && showCloseButton -> {
                resumeAnimator()
                buttonContainer!!.visibility = View.VISIBLE
                moreButton.visibility = View.VISIBLE
                closeButton.visibility = View.VISIBLE
                dividerContainer.visibility = View.VISIBLE
                dp2px(capsuleConfig.capsuleWidth)
            }
            showMoreButton -> {
                resumeAnimator()
                buttonContainer!!.visibility = View.VISIBLE
                moreButton.visibility = View.VISIBLE
                closeButton.visibility = View.GONE
                dividerContainer.visibility = View.GONE
                dp2px(capsuleConfig.capsuleWidth / 2)
            }
            showCloseButton -> {
                blinkAnimator?.cancel()
                buttonContainer!!.visibility = View.VISIBLE
                moreButton.visibility = View.GONE
                closeButton.visibility = View.VISIBLE
                dividerContainer.visibility = View.GONE
                dp2px(capsuleConfig.capsuleWidth / 2)
            }
            else -> {
                blinkAnimator?.cancel()
                buttonContainer!!.visibility = View.GONE
                0
            }
        }
        updateButtonBackgrounds()

        // The width is reassigned only when it differs, to avoid requesting a layout that would
        // change nothing.
        buttonContainer!!.layoutParams.apply {
            if (width != newButtonContainerWidth) {
                width = newButtonContainerWidth
                buttonContainer!!.layoutParams = this
            }
        }


    }

    /**
     * LOCATION picks the location icon; every other UsingType picks the record icon, in the
     * current light or dark variant. usingCount is reset so that removeUsing's two-blink wait
     * counts from this icon. The animator starts only when resumeAnimator is true and it is not
     * already running; the runnable and removeUsing pass false because blinking is already under
     * way.
     */
    private fun showUsing(using: UsingType, resumeAnimator: Boolean) {
        pendingHide = false
        removeCallbacks(showLastUsingRunnable)
        moreIv.visibility = View.INVISIBLE
        val styleIsLight = buttonStyle == "light"
        val resId = when (using) {
            UsingType.LOCATION -> {
                if (styleIsLight) {
                    R.drawable.fin_applet_capsule_using_location_light
                } else {
                    R.drawable.fin_applet_capsule_using_location_dark
                }
            }
            else -> {
                if (styleIsLight) {
                    R.drawable.fin_applet_capsule_using_record_light
                } else {
                    R.drawable.fin_applet_capsule_using_record_dark
                }
            }
        }
        usingIconRes = resId
        usingImageView.setImageResource(resId)
        usingImageView.visibility = View.VISIBLE
        ensureBlinkAnimator()
        usingCount = 0
        if (resumeAnimator && blinkAnimator?.isRunning != true) {
            blinkAnimator?.start()
            animatorPending = true
        }
    }

    private fun resumeAnimator() {
        if (animatorPending) {
            blinkAnimator?.start()
        }
    }

    /**
     * A plain put on an existing key would keep its old position in the linked map, so the remove
     * is what makes this id the last, displayed entry.
     */
    fun addUsing(id: Int, using: UsingType) {
        if (uses.containsKey(id)) {
            uses.remove(id)
        }
        uses[id] = using
        showUsing(using, true)
    }

    /**
     * beforeLastKey records which entry was on screen before the removal. When the map becomes
     * empty, a hide is deferred only while the icon is still blinking, has repeated fewer than two
     * times and isShow is false; otherwise it hides at once. When entries remain, the icon changes
     * only if the removed id was the one on screen.
     */
    fun removeUsing(id: Int, isShow: Boolean) {
        val beforeLastKey = uses.keys.lastOrNull()
        uses.remove(id)
        if (uses.isEmpty()) {
            if (blinkAnimator?.isRunning == true && usingCount < 2 && !isShow) {
                removeCallbacks(showLastUsingRunnable)
                pendingHide = true
            } else {
                hideUsing()
            }
        } else {
            if (beforeLastKey != null && id == beforeLastKey) {
                if (usingCount >= 2 || isShow) {
                    showUsing(uses.values.last(), false)
                } else {
                    // Let the current icon finish two blinks before switching
                    removeCallbacks(showLastUsingRunnable)
                    // For example, a usingCount of 1 posts the switch after 1000 ms, and a count
                    // of 0 after 2000 ms.
                    postDelayed(showLastUsingRunnable, (2 - usingCount) * 1000L)
                }
            }
        }
    }

    /**
     * The type is derived from the drawable currently set rather than from the uses map, and null
     * is returned while the icon is hidden or its id matches none of the four drawables.
     */
    fun getCurrentUsing(): UsingType? {
        if (usingImageView.isVisible) {
            return when (usingIconRes) {
                R.drawable.fin_applet_capsule_using_location_light,
                R.drawable.fin_applet_capsule_using_location_dark -> UsingType.LOCATION
                R.drawable.fin_applet_capsule_using_record_light,
                R.drawable.fin_applet_capsule_using_record_dark -> UsingType.RECORD
                else -> null
            }
        }
        return null
    }

}
