package com.syvonix.lib.applet.model

/**
 * The parameters of a WebRTC audio; nothing reads any of them yet.
 */
class WebRTCAudioParams
