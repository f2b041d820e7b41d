package com.syvonix.lib.applet.main.j

/** An offline-web page that shows or hides its default more menu ([a]). */
interface a {
    fun a()
}
