/*
 * Holds the app-wide activity transition as a top-level property that any code can read and only
 * setActivityTransitionAnim can write. JvmName makes AnimKt the Java class that holds both.
 */
@file:JvmName("AnimKt")

package com.syvonix.lib.applet.anim

import com.syvonix.lib.applet.R

/**
 * The window animations of an applet's activity: [enterAnim] and [exitAnim] when it comes to the
 * front, [backEnterAnim] and [backExitAnim] when it goes back; [reverse] swaps the two pairs.
 */
open class Anim(val enterAnim: Int, val exitAnim: Int, val backEnterAnim: Int, val backExitAnim: Int) {
    /**
     * Applied to FadeInAnim the result holds the same four values, since both of its pairs are
     * equal.
     */
    fun reverse() = Anim(backEnterAnim, backExitAnim, enterAnim, exitAnim)
}

object FadeInAnim : Anim(
    android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out
)

/**
 * By default an applet slides in from the right and slides out to the right.
 */
var activityTransitionAnim: Anim = Anim(
    R.anim.fin_applet_slide_in_right, R.anim.fin_applet_slide_out_left,
    android.R.anim.slide_in_left, android.R.anim.slide_out_right
)
    private set

fun setActivityTransitionAnim(anim: Anim) {
    activityTransitionAnim = anim
}
