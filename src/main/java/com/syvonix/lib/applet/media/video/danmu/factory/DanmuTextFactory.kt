/*
 * Controller.addDanmu calls create once for every line it adds.
 */
package com.syvonix.lib.applet.media.video.danmu.factory

import android.view.View

/**
 * Makes the view of one danmu line.
 */
fun interface DanmuTextFactory {
    fun create(): View
}
