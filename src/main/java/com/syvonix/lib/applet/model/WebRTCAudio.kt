/*
 * Pairs an audio id with a replaceable set of WebRTCAudioParams.
 */
package com.syvonix.lib.applet.model

/**
 * params is a var, so equals and hashCode change whenever it is reassigned.
 */
data class WebRTCAudio(
    val id: String,
    var params: WebRTCAudioParams
)
