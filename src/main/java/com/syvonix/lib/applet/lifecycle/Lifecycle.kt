/*
 * Names the six activity lifecycle events that LifecycleRegistry hands on.
 */
package com.syvonix.lib.applet.lifecycle

object Lifecycle {
    enum class Event { ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY }
}
