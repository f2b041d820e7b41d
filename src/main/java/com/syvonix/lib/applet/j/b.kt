package com.syvonix.lib.applet.j

/** A page that shows or hides its default more menu ([p]). */
interface b {
    fun p()
}
