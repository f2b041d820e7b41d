/*
 * Holds descriptive fields for one applet; every field is nullable, so any of them may be absent.
 */
package com.syvonix.lib.applet.sdk.model

data class AppletInfo(
    val appId: String?,
    val appName: String?,
    val desc: String?,
    val highLights: List<HighLight>?,
    val logo: String?,
    val organName: String?,
    val pageUrl: String?,
    val showText: String?
)
