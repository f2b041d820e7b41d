/*
 * Starts the X5 engine through QbSdk and forwards its download progress, download result and
 * initialisation results to an optional callback; a disabled config skips all of it.
 */
package com.syvonix.lib.applet.modules.tbs

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsListener

/**
 * Starts the X5 engine, at SDK start or for a screen that needs its reader, and reports the
 * download and the initialisation to the screen's callback. A config that disables X5 is reported
 * as such.
 */
class TbsInitializer(private val context: Context) {

    interface Callback {
        fun onViewInitFinished(result: Boolean)

        fun onDownloadFinish(success: Boolean)

        fun onDownloadProgress(progress: Int)

        fun onTbsDisabled()

        fun onCoreInitFinished()
    }

    fun init(finAppConfig: FinAppConfig, callback: Callback? = null) {
        // Returns before any QbSdk call, so with X5 disabled the engine is never touched and only
        // onTbsDisabled is reported.
        if (finAppConfig.isDisableTbs) {
            callback?.onTbsDisabled()
            return
        }
        // Set before initX5Environment, so download events during initialisation reach the
        // callback.
        QbSdk.setTbsListener(object : TbsListener {
            override fun onDownloadFinish(code: Int) {
                // Only a code equal to DOWNLOAD_SUCCESS counts as success; any other code is
                // reported as false.
                callback?.onDownloadFinish(code == DOWNLOAD_SUCCESS)
            }

            override fun onInstallFinish(code: Int) {
            }

            override fun onDownloadProgress(progress: Int) {
                callback?.onDownloadProgress(progress)
            }
        })
        QbSdk.initX5Environment(context.applicationContext, object : QbSdk.PreInitCallback {
            override fun onCoreInitFinished() {
                callback?.onCoreInitFinished()
            }

            override fun onViewInitFinished(isX5: Boolean) {
                callback?.onViewInitFinished(isX5)
            }
        })
    }

    private companion object {
        const val DOWNLOAD_SUCCESS = 100
    }
}
