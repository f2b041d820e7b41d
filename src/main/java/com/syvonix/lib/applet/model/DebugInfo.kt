package com.syvonix.lib.applet.model

/**
 * The remote-debug part of a start request; carried along with the applet info as it is.
 */
class DebugInfo
