/*
 * Lets a renderer be given a Surface or told to destroy one.
 */
package com.syvonix.lib.applet.interfaces

import android.view.Surface

interface IRendererView {

    fun setSurface(surface: Surface)

    fun destroySurface(surface: Surface)
}
