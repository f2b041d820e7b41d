/*
 * Keeps the per-applet state that the host hands around: launch timing, start parameters, menu
 * info, and the domain and certificate checkers. It also creates the package, performance,
 * API-check and WebView managers. init() creates the lateinit packageManager, apiChecker and
 * performanceManager and records the cold start time. setup() later fills webViewManager, so
 * reading any of these before its creating call throws UninitializedPropertyAccessException.
 * Config and app info are read through the host on each access, and the setters for open time and
 * background tasks call host.onRunningStateChanged() so the host sees the new state.
 */
package com.syvonix.lib.applet.main

import android.os.Build
import android.webkit.URLUtil
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.ApiUrlValidator
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppInfo.StartParams
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.core.domain.DomainChecker
import com.syvonix.lib.applet.core.domain.DomainCrtChecker
import com.syvonix.lib.applet.core.packages.SubPackageManager
import com.syvonix.lib.applet.core.performance.AppletPerformanceManager
import com.syvonix.lib.applet.data.repository.PrivacyRepository
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.WebViewManager
import com.syvonix.lib.applet.rest.model.MenuInfo
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.SdkManagerHolder
import com.syvonix.lib.applet.utils.ThemeModeUtil
import java.io.File
import kotlin.math.max

class FinContext(private val host: Host) {

    companion object {
        private const val TAG = "FinContext"
    }

    internal lateinit var webViewManager: WebViewManager
    lateinit var packageManager: SubPackageManager
    lateinit var apiChecker: ApiUrlValidator
    /**
     * Stays null until setDomainChecker is called, so callers of getDomainChecker must handle
     * null.
     */
    private var domainChecker: DomainChecker? = null
    /**
     * Created on the first setDomainCrts(list) call if still null, or replaced outright by
     * setDomainCrtChecker.
     */
    private var domainCrtChecker: DomainCrtChecker? = null
    /**
     * The setter calls host.onRunningStateChanged() on every assignment, even when the value is unchanged.
     */
    var isRunningBackgroundTasks: Boolean = false
        set(value) {
            field = value
            host.onRunningStateChanged()
        }
    /**
     * Cleared when a cold or hot launch starts and set by onAppLaunchEnd, so it tells whether the
     * current launch's end has been recorded.
     */
    public var isAppLaunchDurationRecorded: Boolean = false
    private var menuInfo: MenuInfo? = null
    private var menuInfoV2: MenuInfo? = null
    private var startParams: StartParams? = null
    private var onAppRouteStartParams: StartParams? = null
    lateinit var performanceManager: IAppletPerformanceManager
    val appConfig: AppConfig
        get() = host.appConfig

    val finAppConfig: FinAppConfig
        get() = host.finAppConfig

    val finAppInfo: FinAppInfo
        get() = host.finAppInfo

    private var appColdLaunchStartTime: Long = 0L
    private var appHotLaunchStartTime: Long = 0L
    private var appOpenTime: Long = 0L
    private var appLaunchEndTime: Long = 0L
    /**
     * Volatile so a value written on one thread is seen by others; it is computed only while still
     * null.
     */
    @Volatile
    private var webViewDataDirectorySuffix: String? = null
    val appLaunchDuration: Long
        get() {
            // The later start is the current launch. Example: cold at 1000 ms, hot at 9000 ms and
            // end at 9400 ms give 400 ms. Before any hot launch the hot time is 0, so the cold
            // start is used.
            val appLaunchStartTime = max(appColdLaunchStartTime, appHotLaunchStartTime)
            FLog.d(TAG, "getAppLaunchDuration: $appColdLaunchStartTime, $appHotLaunchStartTime, $appLaunchStartTime")
            return appLaunchEndTime - appLaunchStartTime
        }

    /**
     * Renames the JVM getter so it does not share a signature with getOkHttpUtil() below.
     */
    @get:JvmName("okHttpUtilLazy")
    private val okHttpUtil: OkHttpUtil by lazy { OkHttpUtil(host) }

    /**
     * Read from the host once, at construction.
     */
    private val activity: FragmentActivity = host.activity

    fun init() {
        // Runs first, so the recorded cold start time comes before the managers below are built.
        onAppColdLaunchStart()

        val startParams = host.finAppInfo.startParams
        // A null startParams leaves this.startParams null.
        this.startParams = startParams?.deepCopy()

        performanceManager = AppletPerformanceManager(host)

        packageManager = SubPackageManager(activity, host)
        // The store's list of the applet's APIs and their URLs; without one, nothing is checked.
        apiChecker = ApiUrlValidator(host.getAppInfo().apiInfo)
    }

    private fun onAppColdLaunchStart() {
        appColdLaunchStartTime = System.currentTimeMillis()
        // The open time equals the launch start time, and setAppOpenTime also notifies the host.
        setAppOpenTime(appColdLaunchStartTime)
        isAppLaunchDurationRecorded = false
    }

    fun onAppHotLaunchStart() {
        appHotLaunchStartTime = System.currentTimeMillis()
        setAppOpenTime(appHotLaunchStartTime)
        isAppLaunchDurationRecorded = false
    }

    fun onAppLaunchEnd() {
        appLaunchEndTime = System.currentTimeMillis()
        isAppLaunchDurationRecorded = true
    }

    fun getAppOpenTime(): Long {
        return appOpenTime
    }

    fun setAppOpenTime(time: Long) {
        FLog.d(TAG, "appOpenTime set $time")
        appOpenTime = time
        host.onRunningStateChanged()
    }

    fun getDomainChecker(): DomainChecker? {
        return domainChecker
    }

    fun getDomainCrtChecker(): DomainCrtChecker? {
        return domainCrtChecker
    }

    fun setDomainCrts(domainCrts: List<DomainCrt>?) {
        // A null list is still passed on to the checker.
        if (domainCrtChecker == null) {
            domainCrtChecker = DomainCrtChecker()
        }
        domainCrtChecker?.setDomainCrts(domainCrts)
    }

    public fun setDomainCrts() {
        val groupId = finAppInfo.groupId
        // Without a group id there is nothing to look up, and any existing checker is kept
        // unchanged.
        if (groupId.isNullOrEmpty()) {
            return
        }
        val fcm = SdkManagerHolder.getSdkManager()
        val application = activity.application
        // Each stored record goes through deepCopy, and its crt is run through the SDK manager's
        // decodeKey, with a null crt replaced first. A null list from the repository is forwarded
        // as null.
        setDomainCrts(PrivacyRepository.getInstance(application).forGroup(groupId).getDomainCrts()?.map { it.deepCopy().apply {
                crt = fcm.decodeKey(this.crt ?: "") }
        })
    }

    fun setDomainChecker(domainChecker: DomainChecker?) {
        this.domainChecker = domainChecker
    }

    fun setDomainCrtChecker(domainCrtChecker: DomainCrtChecker?) {
        this.domainCrtChecker = domainCrtChecker
    }

    fun setMenuInfo(menuInfo: MenuInfo?) {
        this.menuInfo = menuInfo
    }

    fun getMenuInfo(): MenuInfo? {
        return menuInfo
    }

    fun setMenuInfoV2(menuInfo: MenuInfo?) {
        this.menuInfoV2 = menuInfo
    }

    fun getMenuInfoV2(): MenuInfo? {
        return menuInfoV2
    }

    fun getStartParams(): StartParams? {
        return startParams
    }

    fun setStartParams(startParams: StartParams?) {
        this.startParams = startParams
    }

    fun getOnAppRouteStartParams(): StartParams? {
        return onAppRouteStartParams
    }

    fun setOnAppRouteStartParams(onAppRouteStartParams: StartParams?) {
        this.onAppRouteStartParams = onAppRouteStartParams
    }

    fun loadMenuImage(finAppInfo: FinAppInfo, menuInfo: MenuInfo?) {
        val loader = MenuImageLoader()
        menuInfo?.list?.forEach {
            // The theme mode is read again for each item, and only the exact value dark counts as
            // dark mode.
            val mode = ThemeModeUtil.getCurrentThemeMode(activity)
            val isDarkMode = mode == "dark"
            // The dark image is chosen only in dark mode and only when it is not blank; otherwise
            // the regular image is used, and a blank result is skipped below.
            val imageUrl = if (isDarkMode && !it?.darkImage.isNullOrBlank()) {
                it?.darkImage
            } else {
                it?.image
            }
            if (imageUrl.isNullOrBlank()) {
                return@forEach
            }
            var url: String = imageUrl
            // A relative path such as /img/a.png becomes apiServer followed directly by that path,
            // with no separator added.
            if (!URLUtil.isNetworkUrl(url)) {
                url = finAppInfo.finStoreConfig.apiServer + url
            }
            loader.loadImage(url)
        }
    }

    private fun setWebViewDataDirectorySuffix(isSingleProcess: Boolean) {
        // A separate WebView data directory suffix is only set on Android P and later
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        // Computed once per instance; later calls return early.
        if (webViewDataDirectorySuffix == null) {
            val finStoreConfig = finAppInfo.finStoreConfig
            val appId = finAppInfo.appId
            // The store name and appId are joined; only if both are blank does the current time in
            // milliseconds become the suffix.
            webViewDataDirectorySuffix = "${finStoreConfig.storeName}$appId"
            if (webViewDataDirectorySuffix.isNullOrBlank()) {
                webViewDataDirectorySuffix = System.currentTimeMillis().toString()
            }
            FLog.d("FinContext", "webViewDataDirectorySuffix : $webViewDataDirectorySuffix")
            // AppletLauncher.init receives the suffix only when not running in single-process
            // mode.
            if (!isSingleProcess) {
                AppletLauncher.init(activity, webViewDataDirectorySuffix, finAppConfig.isDisableTbs)
            }
        }
    }

    fun setup(isSingleProcess: Boolean) {
        setWebViewDataDirectorySuffix(isSingleProcess)
        // webViewManager gets its value only here.
        webViewManager = WebViewManager(host)

        webViewManager.preCreateWebView(finAppInfo)
    }

    fun getOkHttpUtil(): OkHttpUtil {
        return okHttpUtil
    }

    private inner class MenuImageLoader {

        fun loadImage(image: String) {
            ImageLoadWithRetry(image).loadImage()
        }

        /**
         * Each URL gets its own wrapper, so retry counts are never shared between images.
         */
        private inner class ImageLoadWithRetry(private val url: String) {

            var tryCount: Int = 0

            fun loadImage() {
                ImageLoader.get(activity).load(url, ImageLoadCallback())
            }

            private inner class ImageLoadCallback : FileCallback {
                /**
                 * Success only logs; the file is not used here.
                 */
                override fun onLoadSuccess(file: File) {
                    FLog.d(TAG, "loadMenuImage onLoadSuccess")
                }

                override fun onLoadFailure() {
                    FLog.d(TAG, "loadMenuImage onLoadFailure : $tryCount")
                    // A URL is requested at most four times: failures at tryCount 0, 1 and 2 each
                    // trigger one more load, and a failure at 3 stops.
                    if (tryCount < 3) {
                        tryCount++
                        loadImage()
                    }
                }

            }
        }

    }

}
