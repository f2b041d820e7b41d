/*
 * Holds a live pusher's settings in one data class: most fields are fixed at construction, while
 * those declared var, such as url, mode, aspect, devicePosition and the picture-in-picture list,
 * can be reassigned later.
 */
package com.syvonix.lib.applet.model

/**
 * When callers omit them, aspect defaults to "9:16" and devicePosition to "front".
 */
data class LivePusherParams(
        var url: String?,
        var mode: String,
        var autopush: Boolean?,
        var muted: Boolean?,
        var enableCamera: Boolean?,
        var autoFocus: Boolean?,
        val orientation: String,
        val beauty: Int,
        val whiteness: Int,
        var aspect: String = "9:16",
        val minBitrate: Int,
        val maxBitrate: Int,
        val audioQuality: String,
        val waitingImage: String,
        val waitingImageHash: String,
        val zoom: Boolean,
        var devicePosition: String = "front",
        val backgroundMute: Boolean,
        val mirror: Boolean,
        val remoteMirror: Boolean,
        val localMirror: Boolean,
        val audioReverbType: Int,
        var enableMic: Boolean?,
        val enableAgc: Boolean,
        val enableAns: Boolean,
        val audioVolumeType: String,
        val videoWidth: Int,
        val videoHeight: Int,
        val beautyStyle: String,
        val filter: String,
        /**
         * 画中画模式，有效值有pop和push
         */
        var pictureInPictureMode: List<String>?,
        val hide: Boolean?,
        var oem: String?
) {
    /**
     * Returns false when pictureInPictureMode is null or has no "pop" entry; comparing with true
     * turns the nullable contains result into a plain Boolean.
     */
    fun isPopMode(): Boolean {
        return pictureInPictureMode?.contains("pop") == true
    }

    /**
     * Handles null the same way as isPopMode; a list holding both "pop" and "push" makes both
     * checks true.
     */
    fun isPushMode(): Boolean {
        return pictureInPictureMode?.contains("push") == true
    }
}
