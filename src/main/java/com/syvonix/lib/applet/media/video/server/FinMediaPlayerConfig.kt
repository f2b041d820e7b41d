/*
 * Holds a single read-only debug flag, set through a builder: newBuilder returns a Builder whose
 * flag starts false, setDebugMode returns the same builder for chaining, and build copies the flag
 * into a new config.
 */
package com.syvonix.lib.applet.media.video.server

internal class FinMediaPlayerConfig private constructor(val isDebugMode: Boolean) {

    private constructor(builder: Builder) : this(builder.isDebugMode)

    class Builder {
        internal var isDebugMode: Boolean = false
        fun setDebugMode(isDebugMode: Boolean): Builder {
            this.isDebugMode = isDebugMode
            return this
        }

        fun build(): FinMediaPlayerConfig {
            return FinMediaPlayerConfig(this)
        }
    }

    companion object {
        internal fun newBuilder(): Builder {
            return Builder()
        }
    }
}
