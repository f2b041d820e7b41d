package com.syvonix.lib.applet.components.tbs

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.webview.TbsHelper

/** Starts the X5 web engine unless the config disables it. */
class TbsInitializer(private val context: Context) {

    fun init(finAppConfig: FinAppConfig) {
        if (finAppConfig.isDisableTbs || !TbsHelper.isTbsSupported()) return
        try {
            val qbSdk = Class.forName("com.tencent.smtt.sdk.QbSdk")
            qbSdk.getMethod("initX5Environment", Context::class.java,
                Class.forName("com.tencent.smtt.sdk.QbSdk\$PreInitCallback")).invoke(null, context.applicationContext, null)
        } catch (t: Throwable) {
            FLog.e("TbsInitializer", "init X5 failed", t)
        }
    }
}
