/*
 * Holds live player settings, any of which may be null, plus checks on the picture-in-picture mode
 * list.
 */
package com.syvonix.lib.applet.model

data class LivePlayerParams(
    var src: String?,
    var mode: String?,
    var autoplay: Boolean?,
    var muted: Boolean?,
    var orientation: String?,
    var rotate: Int?,
    var objectFit: String?,
    var backgroundMute: Boolean?,
    var minCache: Double?,
    var maxCache: Double?,
    var soundMode: String?,
    var autoPauseIfNavigate: Boolean?,
    var autoPauseIfOpenNative: Boolean?,
    var pictureInPictureMode: List<String>?,
    val hide: Boolean?,
    var oem: String?
) {

    /**
     * A null list gives false, since null == true is false.
     */
    fun isPopMode(): Boolean = pictureInPictureMode?.contains("pop") == true

    /**
     * This and isPopMode can both be true at once.
     */
    fun isPushMode(): Boolean = pictureInPictureMode?.contains("push") == true

}
