package com.syvonix.lib.applet.webview

import android.content.Context

/** Whether the X5 (TBS) web engine is on the class path and has finished its start. */
object TbsHelper {

    @Volatile
    internal var x5InitFinished = false

    @JvmStatic
    fun isTbsSupported(): Boolean = try {
        Class.forName("com.tencent.smtt.sdk.QbSdk")
        true
    } catch (e: Throwable) {
        false
    }

    @JvmStatic
    fun isX5InitFinished(context: Context, disableTbs: Boolean?, appId: String?): Boolean =
        disableTbs != true && isTbsSupported() && x5InitFinished
}
