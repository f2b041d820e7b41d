/*
 * Names a state; nameOf answers the same as reading name.
 */
package com.syvonix.lib.applet.main.state

/**
 * A state of a running applet, known by its name, which the applet status log prints.
 */
open class AppletState(val name: String) {
    companion object {
        fun nameOf(state: AppletState): String = state.name
    }
}
