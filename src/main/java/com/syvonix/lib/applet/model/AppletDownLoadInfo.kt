package com.syvonix.lib.applet.model

/**
 * The result of pre-downloading one applet: whether its package is now stored on the device.
 */
data class AppletDownLoadInfo(val appId: String, val isSuccess: Boolean)
