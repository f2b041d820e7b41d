/*
 * A section header's text and whether its loading indicator is shown.
 */
package com.syvonix.lib.applet.media.video.cast.ui

data class CastTitleItem(
    val title: String,
    var isLoading: Boolean = false
)
