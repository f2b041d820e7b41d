package com.syvonix.lib.applet.model

/**
 * The result of pre-downloading one applet: whether its package is now stored and unpacked on the
 * device, and the error code when it is not.
 */
data class AppletDownLoadInfo(val appId: String, val isSuccess: Boolean, val errorCode: Int? = null)
