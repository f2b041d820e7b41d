/*
 * Keeps a pool of up to three ready PageWebView instances for an applet's pages. Views are built
 * on demand, or ahead of time once the calling thread is idle, and are handed out oldest first.
 * Loading the view HTML is gated by canPreLoadViewHtml, which preLoadViewHtmlWhenSubPackagesLoad
 * turns on. That call also preloads the views already pooled, while views built later preload as
 * they are created.
 */
package com.syvonix.lib.applet.page.view.webview

import android.os.Build
import android.os.Looper
import android.os.MessageQueue
import android.webkit.WebView
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.createWithConfigurationRestore
import com.syvonix.lib.applet.modules.ext.isTablet
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

internal class WebViewManager(private val host: Host) {

    private val activity = host.activity

    private val finPageWebViews: MutableList<PageWebView> by lazy {
        mutableListOf<PageWebView>()
    }

    private var canPreLoadViewHtml: Boolean = false

    companion object {
        private const val TAG = "WebViewManager"

        private const val MAX_WEB_VIEW_CACHE_SIZE = 3
    }

    init {
        // Called in init, before this manager creates any view; it applies on API 21+ phones only,
        // and tablets keep the default drawing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isTablet(activity)) {
            WebView.enableSlowWholeDocumentDraw()
        }
    }

    private fun createFinPageWebView(finAppInfo: FinAppInfo): PageWebView {
        return activity.createWithConfigurationRestore {
            PageWebView(host)
        }.apply {
            preLoadViewHtml(finAppInfo)
        }
    }

    private fun getViewHtmlFile(finAppInfo: FinAppInfo): File {
        return StorageUtil.getSourceDir(
            activity,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.frameworkVersion,
            finAppInfo.appId
        )
    }

    fun removeFinPageWebView(finAppInfo: FinAppInfo): PageWebView {
        // createWebView always adds a view when the pool is empty, since 0 is below the cap of 3,
        // so removeAt(0) has an element to take.
        if (finPageWebViews.isEmpty()) {
            // 如果没有缓存，则生成一个
            createWebView(finAppInfo)
        }
        val finPageWebView = finPageWebViews.removeAt(0)
        FLog.d(TAG, "removeFinPageWebView isViewHtmlPreLoadedWhenSubPackagesLoad : ${finPageWebView.isViewHtmlPreLoaded()}")
        return finPageWebView
    }


    // 创建 WebView 预热
    fun preCreateWebView(finAppInfo: FinAppInfo, from: String? = null) {
        FLog.d(TAG, "preCreateWebView from: $from")
        // Returning false removes the handler after its first run, so each call creates at most
        // one view. Nothing is created for an offline web app or while the activity is finishing
        // or destroyed.
        val idleHandler = object : MessageQueue.IdleHandler {
            override fun queueIdle(): Boolean {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    if (finAppInfo.isOfflineWeb()) {
                        // 如果开启离线模式，不需要预热
                        return false
                    }
                    createWebView(finAppInfo, true)
                }
                return false
            }
        }
        // The handler is registered on the calling thread's message queue, so creation waits until
        // that thread has no pending messages.
        Looper.myQueue().addIdleHandler(idleHandler)
    }

    // isPreCreate 参数仅为了这里的日志打印
    fun createWebView(finAppInfo: FinAppInfo, isPreCreate: Boolean = false) {
        val size = finPageWebViews.size
        FLog.d(TAG, "createWebView isPreCreate: $isPreCreate, size: $size")
        if (size < MAX_WEB_VIEW_CACHE_SIZE) {
            val finPageWebView = createFinPageWebView(finAppInfo)
            finPageWebViews.add(finPageWebView)
            FLog.d(TAG, "generateFinPageWebView size: ${finPageWebViews.size}")
        }
    }


    fun preLoadViewHtmlWhenSubPackagesLoad(finAppInfo: FinAppInfo) {
        FLog.d(TAG, "preLoadViewHtmlWhenSubPackagesLoad")
        canPreLoadViewHtml = true
        // The flag is set before the loop, so views created later in createFinPageWebView also
        // preload.
        finPageWebViews.forEach {
            it.preLoadViewHtml(finAppInfo)
        }
    }

    private fun PageWebView.preLoadViewHtml(finAppInfo: FinAppInfo) {
        if (!canPreLoadViewHtml) {
            FLog.d(TAG, "preLoadViewHtml canPreLoadViewHtmlWhenSubPackagesLoad : $canPreLoadViewHtml")
            return
        }
        val packageManager = host.getAppContext().packageManager
        // Until the package manager reports subpackages loaded, nothing loads; a view skipped here
        // only preloads if this is reached again for it.
        if (!packageManager.isSubPackagesLoaded()) {
            FLog.d(TAG, "preLoadViewHtml isSubpackagesLoad:${packageManager.isSubPackagesLoaded()}")
            return
        }
        // The HTML comes from the source directory keyed by store name, framework version and app
        // id.
        preLoadViewHtml(getViewHtmlFile(finAppInfo))
    }

}
