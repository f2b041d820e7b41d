package com.syvonix.lib.applet.rest.model

/**
 * The store's privacy guide of one applet: the guide as HTML, and the host's own document.
 */
data class PrivacyInfoRest(
    val htmlStr: String?,
    val customDocName: String?,
    val customDocUrl: String?,
    val updateTime: Long?
)
