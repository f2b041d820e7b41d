/*
 * Transport states a cast device can report, with CUSTOM carrying any unrecognized state text.
 */
package com.syvonix.lib.applet.media.video.cast.bean

enum class CastTransportState {
    STOPPED,
    PLAYING,
    TRANSITIONING,
    PAUSED_PLAYBACK,
    PAUSED_RECORDING,
    RECORDING,
    NO_MEDIA_PRESENT,
    MUTE_ON,
    MUTE_OFF,

    //用于承载无法识别的状态值
    CUSTOM;

    var value: String = name

    companion object {
        /**
         * Matching is case-sensitive: "PLAYING" gives PLAYING, while "playing" gives CUSTOM
         * holding "playing".
         */
        fun valueOrCustomOf(stateStr: String): CastTransportState {
            return try {
                valueOf(stateStr)
            } catch (e: IllegalArgumentException) {
                CUSTOM.withValue(stateStr)
            }
        }
    }

    /**
     * Sets value on the single shared enum constant, so all holders see it.
     */
    fun withValue(value: String): CastTransportState {
        this.value = value
        return this
    }
}
