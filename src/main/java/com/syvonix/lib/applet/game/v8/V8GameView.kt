/*
 * The view draws nothing itself. Its black background fills whatever size its parent lays it out
 * at, and the activity serves as its context.
 */
package com.syvonix.lib.applet.game.v8

import android.app.Activity
import android.graphics.Color
import android.view.View
import com.syvonix.lib.applet.game.GameView

/**
 * Stand-in for the game renderer that draws from the V8 runtime (a renderer is not rebuilt here):
 * a plain black surface of the game's size.
 */
class V8GameView(activity: Activity) : View(activity), GameView {
    init {
        setBackgroundColor(Color.BLACK)
    }
}
