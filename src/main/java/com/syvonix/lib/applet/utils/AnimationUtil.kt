/*
 * Builds view animations that slide a view in from, or out to, one full own height below its
 * resting place, and that animate a view's top margin between zero and a given value. The slide
 * helpers return unstarted TranslateAnimations for the caller to attach. The margin helpers start
 * a ValueAnimator at once and forward its start and end events to the caller's listener.
 */
package com.syvonix.lib.applet.utils

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

object AnimationUtil {

    /**
     * Y goes from 1f, one own height below, to 0f, the resting position, while X stays fixed.
     */
    fun createSlideUpAnimation(duration: Long): TranslateAnimation {
        return TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 1f,
            Animation.RELATIVE_TO_SELF, 0f
        ).apply {
            this.duration = duration
        }
    }

    /**
     * Mirror of the slide-up animation, ending one own height below the resting position.
     */
    fun createSlideDownAnimation(duration: Long): TranslateAnimation {
        return TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 1f
        ).apply {
            this.duration = duration
        }
    }

    fun expandTopMargin(target: View, marginTop: Int, duration: Long, listener: Animator.AnimatorListener) {
        val layoutParams = target.layoutParams
        // If the layout params are not MarginLayoutParams, params is null, so the animator still
        // runs and notifies the listener but moves nothing.
        val params = layoutParams as? ViewGroup.MarginLayoutParams
        ValueAnimator.ofInt(0, marginTop).apply {
            addListener(listener)
            addUpdateListener(object: ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    params?.topMargin = animation.animatedValue as Int
                    // Setting the params again is what makes the view request a layout with the
                    // new margin, so changing topMargin alone would not redraw it.
                    params?.let { target.setLayoutParams(it) }
                }
            })
            this.duration = duration
        }.start()
    }

    /**
     * Same steps as expandTopMargin but counting down, e.g. from 120 to 0 over the given duration.
     */
    fun collapseTopMargin(target: View, marginTop: Int, duration: Long, listener: Animator.AnimatorListener) {
        val layoutParams = target.layoutParams
        val params = layoutParams as? ViewGroup.MarginLayoutParams
        ValueAnimator.ofInt(marginTop, 0).apply {
            addListener(listener)
            addUpdateListener(object: ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    params?.topMargin = animation.animatedValue as Int
                    params?.let { target.setLayoutParams(it) }
                }
            })
            this.duration = duration
        }.start()
    }
}
