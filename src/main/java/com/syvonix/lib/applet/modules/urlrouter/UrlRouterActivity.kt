/*
 * Receives a deep link, finishes at once and forwards the intent URI to UrlRouter. If the SDK has
 * already initialised, the link is routed right away. Otherwise an init-status observer routes it
 * on success, and a 3-second timer runs as well. If init has not reported by the time the timer
 * fires, the timer unregisters the observer and shows a toast. The initialized flag is shared by
 * the observer, the timer and onDestroy.
 */
package com.syvonix.lib.applet.modules.urlrouter

import android.net.Uri
import android.os.Bundle
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.toastOnUiThread
import com.syvonix.lib.applet.modules.ext.withAppletText
import com.syvonix.lib.applet.utils.MainThreadUtil

/**
 * 接收 DeepLink 的 Activity, 启动后立即销毁
 * SDK 初始化成功后将链接转交 UrlRouter 处理
 */
class UrlRouterActivity : BaseActivity() {

    private val urlRouter by lazy { UrlRouter(this) }

    private val waitInitRunnable by lazy {
        object : Runnable {
            override fun run() {
                if (!initialized) {
                    callback?.let {
                        FinAppClient.removeInitStatusObserver(it)
                    }
                    toastOnUiThread(
                        this@UrlRouterActivity,
                        withAppletText(
                            getString(R.string.fin_applet_not_start_router),
                            FinAppClient.finAppConfig?.appletText
                        )
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity finishes before it is shown, but the rest of onCreate still runs.
        finish()
        try {
            val data = intent.data
            if (FinAppClient.initSuccess) {
                routeUri(data)
            } else {
                // Both outcomes set initialized, so the timer stays silent once init has reported.
                // Only success routes the URI captured from the intent.
                callback = object : FinSimpleCallback<Any>() {
                    override fun onError(code: Int, msg: String?) {
                        initialized = true
                    }

                    override fun onSuccess(result: Any) {
                        initialized = true
                        routeUri(data)
                    }
                }
                FinAppClient.addInitStatusObserver(callback!!)
                // The delay is 3000 ms. After that, the waiting observer is dropped and the user
                // is told the link could not be opened.
                MainThreadUtil.getMainHandler().postDelayed(waitInitRunnable, 3000L)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The observer and timer are cleaned up here only when init has already reported.
        if (initialized) {
            callback?.let {
                FinAppClient.removeInitStatusObserver(it)
            }
            MainThreadUtil.getMainHandler().removeCallbacks(waitInitRunnable)
        }
    }

    private fun routeUri(data: Uri?) {
        // A null intent URI is passed on as an empty string.
        urlRouter.handleUrl(data?.toString().orEmpty())
    }

    private var callback: FinCallback<Any>? = null

    private var initialized: Boolean = false

}
