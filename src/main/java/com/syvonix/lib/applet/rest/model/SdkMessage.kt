/*
 * Names one SDK and its provider, as listed in privacy settings.
 */
package com.syvonix.lib.applet.rest.model

data class SdkMessage(
    val name: String,
    val provider: String
)
