/*
 * Runs one applet's launch inside FinAppHomeActivity. onCreate wires the process environment, the
 * broadcast receivers and the main-process link, then either stops on an error, pauses for the
 * host app's custom content until resumeLaunch, or calls launch. launch builds the AppService,
 * adds the navigation bar, opens pages or a game container and starts the service; onLaunchEnd
 * then removes the loading page and tells the main process. The rest serves the activity: back,
 * new intents, snapshots, the float window and calls into the main process.
 */
package com.syvonix.lib.applet.main.host

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.webkit.ValueCallback
import android.webkit.WebView
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.lifecycle.LifecycleRegistry
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.ipc.AppletCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameContainer
import com.syvonix.lib.applet.main.NavigationBarContainer
import com.syvonix.lib.applet.main.offline.OfflineWebConfig
import com.syvonix.lib.applet.main.offline.OfflineWebMoreMenuPage
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.webview.CookieRemover
import com.syvonix.lib.applet.service.AppService
import org.json.JSONObject

/**
 * The host of an applet that has FinAppHomeActivity to itself. The root layout holds, bottom to
 * top, the game view layout, the page stack and the loading page.
 */
class AppHost(
    private val homeActivity: FinAppHomeActivity,
    finAppInfo: FinAppInfo,
    val isSingleTask: Boolean,
    val isSingleProcess: Boolean,
    val extensionWhiteList: ArrayList<String>?,
    private val error: Error?
) : Host(homeActivity, finAppInfo) {

    companion object {
        private const val TAG = "AppHost"
    }

    private val rootLayout = FrameLayout(homeActivity)

    private val gameViewLayout = FrameLayout(homeActivity)

    private val pageContainer = FrameLayout(homeActivity)

    /** True while the host app shows its own content in place of the launch. */
    private var launchPaused = false

    /**
     * Add order is draw order, so the game view stays under the page stack.
     */
    init {
        rootLayout.addView(gameViewLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        rootLayout.addView(pageContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Observers added here hear the activity's own lifecycle events.
     */
    override val lifecycleRegistry: LifecycleRegistry
        get() = homeActivity.getLifecycleRegistry()

    /**
     * Read from the activity each time, since showLoadingPage may set it later.
     */
    val loadingPage: IFinAppletLoadingPage?
        get() = homeActivity.loadingPage

    /** The applet's navigation bar with its capsule. */
    @get:JvmName("navigationBarContainerLazy")
    val navigationBarContainer: NavigationBarContainer by lazy { NavigationBarContainer(this) }

    /**
     * The property's getter is renamed by JvmName so that its JVM name does not clash with this
     * function of the same signature.
     */
    fun getNavigationBarContainer(): NavigationBarContainer = navigationBarContainer

    fun getRootLayout(): ViewGroup = rootLayout

    private val startupState = StartupState()

    /** An offline web applet's addresses; the store's applet info carries none, so there are none. */
    fun getOfflineWebConfig(): OfflineWebConfig? = null

    /** The host keeps the launch's own state; a mini-game marks itself started there. */
    fun getAppletManager(): AppHost = this

    /**
     * One StartupState per host, so every call returns the same object.
     */
    fun getStartupState(): StartupState = startupState

    class StartupState {
        /**
         * Changed only through setStarted.
         */
        var hasStarted = false
            private set

        fun setStarted(started: Boolean) {
            hasStarted = started
        }
    }

    fun getGameViewLayout(): ViewGroup = gameViewLayout

    /** The applet's link to the main process. */
    val processCallback = AppletProcessCallback(this)

    /** Custom events that the host app broadcasts to every running applet go to its service. */
    private val customEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing event extra is sent as an empty name; params may be null.
            sendToServiceJSBridge(intent.getStringExtra("event").orEmpty(), intent.getStringExtra("params"), 0)
        }
    }

    private fun registerReceivers(): List<BroadcastReceiver> {
        val filter = IntentFilter("ACTION_SEND_TO_SERVICE_JS_BRIDGE")
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps out; on
        // both paths the sender must hold broadcastPermission().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            homeActivity.registerReceiver(customEventReceiver, filter, homeActivity.broadcastPermission(), null, Context.RECEIVER_NOT_EXPORTED)
        } else {
            homeActivity.registerReceiver(customEventReceiver, filter, homeActivity.broadcastPermission(), null)
        }
        // Both receivers are returned so that onDestroy can unregister exactly these.
        return listOf(customEventReceiver, CookieRemover.register(homeActivity, appId))
    }

    fun onCreate() {
        FinAppEnv.onActivityCreate(appId, homeActivity)
        val receivers = registerReceivers()
        processCallback.connect()
        // The observer captures this create's receivers and unregisters them on destroy.
        lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
            override fun onResume() {
                FinAppEnv.onActivityResume(appId, homeActivity)
            }

            override fun onDestroy() {
                FinAppEnv.onActivityDestroy(appId, homeActivity)
                receivers.forEach { homeActivity.unregisterReceiver(it) }
            }
        })
        // Both run on every create, even when an error or custom content stops the launch below.
        getFinContext().init()
        getFinContext().setup(isSingleProcess)
        @Suppress("DEPRECATION")
        FinAppProcessClient.appletOpenCallback?.onAppletOpen(homeActivity, appId, finAppInfo)
        // A launch that came with an error shows it on the loading page and goes no further.
        if (error != null) {
            return
        }
        val loadingCallback = FinAppProcessClient.appletLoadingCallback
        // The launch pauses only when a callback is set and it asks for custom content for this
        // applet.
        if (loadingCallback != null && loadingCallback.shouldShowCustomContent(finAppInfo)) {
            // Set before showCustomContent, so a resumeLaunch made while it runs is not ignored.
            launchPaused = true
            loadingCallback.showCustomContent(finAppInfo, homeActivity, FinAppProcessClient.AppletCustomContentHandler())
            return
        }
        launch()
    }

    /**
     * Resumes a launch paused for the host app's own content: goes on when resume is true, else
     * closes the applet.
     */
    fun resumeLaunch(appId: String, resume: Boolean) {
        // Calls for another appId, or when no launch is paused, are ignored, so a second answer
        // does nothing.
        if (appId != this.appId || !launchPaused) {
            return
        }
        launchPaused = false
        if (resume) {
            launch()
        } else {
            homeActivity.finish()
        }
    }

    /**
     * Opens the applet's first page and starts its JS service on the engine; a mini-game gets its
     * game container (with the capsule over the game view) instead of pages, driven by the service.
     */
    private fun launch() {
        FLog.d(TAG, "launch $appId")
        // Made before the views, since the game container takes it, and started only at the end.
        val service = AppService(this)
        apisManager // made now: its API service is bound before the applet's scripts call
        // Over the game view and the pages, under the loading page.
        rootLayout.addView(navigationBarContainer.layout, rootLayout.indexOfChild(pageContainer) + 1,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        if (finAppInfo.isGame) {
            // A game has no pages: the capsule row shows, the empty navigation bar under it does not.
            navigationBarContainer.layout.visibility = View.VISIBLE
            // Child 1 is hidden as INVISIBLE, which, unlike GONE, still takes its space in the
            // bar's layout.
            navigationBarContainer.layout.getChildAt(1).visibility = View.INVISIBLE
            GameContainer(homeActivity).apply {
                // The game view is attached before the container is initialised with the service
                // and API manager.
                attachGameView()
                initGameContainer(service, apisManager)
            }
        } else {
            openPages(pageContainer)
        }
        // The service starts last, once the pages or the game container are in place.
        service.start()
    }

    /**
     * Shows the loading page the activity made, or the default one when it could not make one,
     * over the pages, with the applet's name and avatar, or with the launch error.
     */
    fun showLoadingPage() {
        // Stored back on the activity so that loadingPage, and so onLaunchEnd, finds the same
        // page.
        val page = homeActivity.loadingPage ?: FinAppletDefaultLoadingPage(homeActivity).also {
            homeActivity.loadingPage = it
        }
        // Not added twice: addView throws for a view that already has a parent.
        if (page.parent == null) {
            rootLayout.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        page.onUpdate(finAppInfo.appTitle.orEmpty(), finAppInfo.appAvatar.orEmpty())
        // With an error, the failure layout replaces the loading one.
        error?.let {
            page.onLoadingFailure(it.title, it.message)
            page.loadingLayout.visibility = View.GONE
            page.failureLayout.visibility = View.VISIBLE
        }
    }

    /** The game drew its first frame: the launch is over. */
    fun onGameStart() = onLaunchEnd()

    /**
     * The first page or frame is shown: the launch is over, the loading page goes and the main
     * process hears that the applet started.
     */
    override fun onLaunchEnd() {
        // With no loading page nothing is removed, but the context and the main process are still
        // told.
        getFinContext().onAppLaunchEnd()
        loadingPage?.let { rootLayout.removeView(it) }
        processCallback.onInitComplete()
    }

    /**
     * Draws the applet into a bitmap: the current page for the whole page, else the screen as
     * shown. Null when nothing has been laid out yet.
     */
    fun capturePicture(snapShotWholePage: Boolean, callback: (Bitmap?) -> Unit) {
        // Falls back to the root layout when the whole page is not asked for or there is no
        // current page.
        val view: View = (if (snapShotWholePage) getCurrentPage() else null) ?: rootLayout
        // A view not yet laid out has zero size, and createBitmap would throw for it.
        if (view.width <= 0 || view.height <= 0) {
            callback(null)
            return
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        callback(bitmap)
    }

    fun moveTaskToFront() {
        val activityManager = homeActivity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.moveTaskToFront(homeActivity.taskId, 0)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are only logged here.
        FLog.d(TAG, "onActivityResult $requestCode $resultCode")
    }

    /** Back closes the top page; on the first page it closes the applet. */
    fun onBackPressed() {
        // A null page manager or a false result closes the applet.
        if (getPageManager()?.navigateBack() == true) {
            return
        }
        homeActivity.finish()
    }

    /**
     * A new start of the applet shown here takes the new applet info and counts as a hot launch.
     * NFC intents change nothing here.
     */
    fun onNewIntent(intent: Intent, isNfcAction: Boolean) {
        if (isNfcAction) {
            return
        }
        // A missing extra gives null from Gson and malformed JSON throws; either way the current
        // info stays and no hot launch is counted.
        val info = try {
            gSon.fromJson(intent.getStringExtra("finAppInfo"), FinAppInfo::class.java)
        } catch (e: Exception) {
            null
        } ?: return
        finAppInfo = info
        getFinContext().onAppHotLaunchStart()
    }

    /** Closes the applet, as the capsule's close button does. */
    fun closeApplet() = homeActivity.finish()

    /** The current page when it is an offline-web page with a more menu. */
    fun getOfflineWebMoreMenuPage(): OfflineWebMoreMenuPage? = getCurrentPage() as? OfflineWebMoreMenuPage

    /** Applies the config's float window (position and size) to the root layout again. */
    fun updateFloatWindow() {
        // requestLayout makes the new position and size take effect.
        homeActivity.configFloatWindow(rootLayout)
        rootLayout.requestLayout()
    }

    /** The current page's WebView: {"url", "userAgent"}, each left out when there is none. */
    fun getWebViewInfo(callback: ValueCallback<String>) {
        // Depth-first: the first WebView in child order wins, searching into nested groups.
        fun find(view: View?): WebView? = when (view) {
            is WebView -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        val webView = find(getCurrentPage())
        // JSONObject.put with a null value stores nothing, which is how a missing url or user
        // agent is left out; with no WebView the callback gets {}.
        callback.onReceiveValue(JSONObject().put("url", webView?.url).put("userAgent", webView?.settings?.userAgentString).toString())
    }

    /** Runs the main process's handler for [name] through its AIDL service; [callback] gets the answer. */
    fun callInMainProcess(name: String, params: String?, callback: AppletCallback) {
        invokeAidlServer(name) { it.callInMainProcess(name, params, callback) }
    }
}
