/*
 * Pairs an app ID with its privacy document HTML string.
 */
package com.syvonix.lib.applet.rest.model

data class PrivacyDoc(
    val appId: String,
    val htmlStr: String
)
