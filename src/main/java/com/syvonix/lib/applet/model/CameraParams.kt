package com.syvonix.lib.applet.model

/** The attributes of a page's camera component, as the page sends them; absent ones stay null. */
data class CameraParams(
    var mode: String?,
    var resolution: String?,
    var devicePosition: String?,
    var flash: String?,
    var frameSize: String?
)
