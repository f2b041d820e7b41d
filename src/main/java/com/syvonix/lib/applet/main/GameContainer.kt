/*
 * Hosts one game per activity: it links the activity, its AppHost, a HomeBridge that owns the game
 * view container and JS bridge, the capsule buttons and a more menu. The companion Factory hands
 * out the cached instance for an activity, building one through FactoryCreator when none is
 * cached. initGameContainer must run before anything that touches iGameContainer or container,
 * since that property is lateinit. startGame marks the game as started, then sets up the capsule
 * and resumes the bridge on the main thread. applyGameConfig sets the orientation and status bar;
 * the last config is kept and applied again on every resume.
 */
package com.syvonix.lib.applet.main

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.component.configuration.ConfigurationChangeDispatcher
import com.syvonix.lib.applet.component.configuration.ConfigurationChangeListener
import com.syvonix.lib.applet.game.GameView
import com.syvonix.lib.applet.game.v8.V8GameView
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.bridge.HomeBridge
import com.syvonix.lib.applet.main.bridge.HomeBridgeImpl
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.model.GameConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.ActivityHelper
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuBaseView
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.service.JSBridgeHost
import com.syvonix.lib.applet.service.j2v8.canUseV8
import com.syvonix.lib.applet.stream.load.StreamLoadManager as StreamLoadConfig
import com.syvonix.lib.applet.utils.ActivityHolder
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.MainThreadUtil
import com.syvonix.lib.applet.utils.Size
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.StreamLoadUtils
import org.json.JSONObject
import java.io.File
import java.util.LinkedList

class GameContainer internal constructor(
    private val activity: FinAppHomeActivity,
    private val appHost: AppHost
) : JSBridgeHost {

    /**
     * Lets callers write GameContainer(activity): the instance comes from
     * instanceCache.getOrCreate, and FactoryCreator builds it when none is cached.
     */
    companion object Factory {
        private val instanceCache = ActivityHolder<GameContainer>()
        operator fun invoke(activity: FinAppHomeActivity): GameContainer {
            return instanceCache.getOrCreate(activity, FactoryCreator(activity))
        }
    }

    val isStarted: Boolean
        get() = started
    /**
     * Lazy, so the first read must come after initGameContainer; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    val container: ViewGroup by lazy { iGameContainer.container }
    /**
     * Looked up once at construction, so the activity's layout must already contain
     * R.id.capsuleView.
     */
    val capsuleView: CapsuleView = activity.findViewById(R.id.capsuleView)
    private val moreMenu: MoreMenuBaseView = MoreMenuBaseView.create(appHost)
    /**
     * Each listener gets true when the more menu is visible right after the more button shows it.
     */
    private val visibilityListeners = LinkedList<(Boolean) -> Unit>()
    /**
     * Holds the last Configuration.orientation seen, so the more menu is updated only when the
     * orientation really changes.
     */
    private var screenOrientation = activity.screenOrientation()
    /**
     * Keyed by the MD5 of the font file's path; loading the same path again replaces the earlier
     * typeface.
     */
    private val fontTypefaces = HashMap<String, Typeface>()

    /**
     * Set to true only by startGame; nothing in this class sets it back.
     */
    private var started: Boolean = false
    lateinit var iGameContainer: HomeBridge
        private set

    private var gameConfig: GameConfig? = null
    /**
     * The first orientation string applied; after that, applyGameConfig uses it instead of each
     * config's deviceOrientation.
     */
    private var orientation: String? = null

    init {
        ConfigurationChangeDispatcher.get(activity).addListener(object : ConfigurationChangeListener {
            override fun onConfigurationChanged(newConfig: Configuration) {
                if (screenOrientation != newConfig.orientation) {
                    moreMenu.updateOrientation(newConfig.orientation)
                    screenOrientation = newConfig.orientation
                }
            }
        })
        // Applies the stored config again on each resume so the orientation and fullscreen flags
        // come back; before the first applyGameConfig nothing happens.
        activity.getLifecycleRegistry().addObserver(object : LifecycleObserverAdapter() {
            override fun onResume() {
                gameConfig?.let {
                    applyGameConfig(it)
                }
            }
        })
    }

    private fun setupCapsuleView() {
        // Posted to the main thread because it adds views and changes button state.
        MainThreadUtil.getMainHandler().post {
            attachMoreMenu()

            val appConfig = appHost.appConfig
            capsuleView.setButtonVisibility(
                !appConfig.isHideNavigationBarMoreButton,
                !appConfig.isHideNavigationBarCloseButton
            )
            capsuleView.setButtonStyle("light")
            // The click listener is set only when the more button is shown, so a hidden button has
            // no action.
            if (!appConfig.isHideNavigationBarMoreButton) {
                capsuleView.onMoreButtonClickListener = View.OnClickListener {
                    moreMenu.show()
                    visibilityListeners.forEach { it(moreMenu.visibility == View.VISIBLE) }
                }
            }
            setStatusBarColor()
        }
    }

    private fun attachMoreMenu() {
        moreMenu.updateOrientation(screenOrientation)
        // Needs iGameContainer to exist already, since container reads its container.
        container.addView(moreMenu)
        moreMenu.setMoreMenuListener(MoreMenuCallback())
    }

    private fun setStatusBarColor() {
        ActivityHelper.setStatusBarColor(activity, Color.WHITE, Color.BLACK)
    }

    override fun executeJavaScript(script: String, valueCallback: ValueCallback<String>?) {
        iGameContainer.executeJavaScript(script, valueCallback)
    }

    private var gameView: GameView? = null
    fun attachGameView() {
        // A V8GameView is created only when canUseV8 accepts the activity and the result of
        // isV8Enabled on the host's package manager; otherwise gameView stays null and nothing is
        // added to the layout.
        val gameViewLayout = appHost.getGameViewLayout()
        val appPackageInfo = appHost.getAppContext().packageManager.isV8Enabled()
        val canUseV8 = canUseV8(activity, appPackageInfo)
        if (canUseV8) {
            gameView = V8GameView(activity)
        } else {
            gameView = null
        }
        gameView?.let { gameViewLayout.addView(it as View) }
    }

    fun keepScreenOn() {
        // Posted to the main thread; it also hides the navigation bar and sets sticky immersive
        // mode.
        MainThreadUtil.getMainHandler().post {
            // FLAG_KEEP_SCREEN_ON keeps the display from timing out while the game runs.
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            ActivityHelper.hideSystemUi(activity, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            ActivityHelper.hideSystemUi(activity, View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    private fun isContainerVisible(): Boolean {
        // Returns false until initGameContainer has run, then whatever the bridge's isReady
        // reports.
        if (!::iGameContainer.isInitialized) return false
        return iGameContainer.isReady()
    }

    /**
     * Requests the screen orientation. Returns true when the callback is deferred
     * until the container has been laid out with the new screen size.
     */
    fun applyOrientation(
        orientation: String,
        callback: ((restart: Boolean) -> Unit)?
    ): Boolean {
        // willRestart says whether the display must turn to reach the requested orientation: for
        // the landscape values it is true when the rotation is 0 or 180, and for portrait when the
        // rotation is anything but 0. For example, "portrait" at ROTATION_90 gives true, and
        // "landscape" at ROTATION_90 gives false.
        val defaultDisplay = activity.windowManager.defaultDisplay
        val isReverseLandscape = defaultDisplay.rotation == Surface.ROTATION_0 || defaultDisplay.rotation == Surface.ROTATION_180
        val (orientationCode, willRestart) = when (orientation) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE to isReverseLandscape
            "landscapeLeft" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE to isReverseLandscape
            "landscapeRight" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE to isReverseLandscape
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT to (defaultDisplay.rotation != Surface.ROTATION_0)
        }
        // requestedOrientation is written only when it differs, so asking again for the current
        // orientation does not trigger a new request.
        val orientationChanged = activity.requestedOrientation != orientationCode
        if (orientationChanged) {
            activity.requestedOrientation = orientationCode
        }
        // Remembered so that later applyGameConfig calls keep this orientation.
        this.orientation = orientation
        if (willRestart) {
            val config = activity.resources.configuration
            // Snapshot of the screen size in dp before the rotation, used to notice when the new
            // size has taken effect.
            val originSize = Size(config.screenWidthDp, config.screenHeightDp)
            // Ignores layouts until the dp size differs from the snapshot, for example 360x640
            // turning into 640x360; then it removes itself and reports whether
            // requestedOrientation was changed.
            iGameContainer.container.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    val newConfig = activity.resources.configuration
                    val newSize = Size(newConfig.screenWidthDp, newConfig.screenHeightDp)
                    if (newSize != originSize) {
                        iGameContainer.container.removeOnLayoutChangeListener(this)
                        callback?.let { it(orientationChanged) }
                    }
                }
            })
        } else {
            // No rotation is awaited, so the callback runs at once with false.
            callback?.let { it(false) }
        }
        return willRestart
    }

    @Synchronized
    fun pauseGame() {
        if (!isContainerVisible()) {
            return
        }
        iGameContainer.onPause()
    }

    fun startGame() {
        // The started flags are set at once, while onGameStart and the bridge's onResume run later
        // on the main thread, after setupCapsuleView's posted work.
        this.started = true
        appHost.getAppletManager().getStartupState().setStarted(true)
        setupCapsuleView()
        MainThreadUtil.getMainHandler().post {
            appHost.onGameStart()
            iGameContainer.onResume()
        }
    }

    fun removeVisibilityListener(callback: (Boolean) -> Unit) {
        visibilityListeners.remove(callback)
    }

    fun getGameView() = gameView

    fun initGameContainer(gameService: AppService, apisManager: ApisManager) {
        // Only the first call creates the bridge; later calls keep it.
        if (::iGameContainer.isInitialized) return
        iGameContainer = HomeBridgeImpl(activity, appHost, apisManager)
    }

    fun attachGlobalContainer(globalContainer: FrameLayout) {
        // Adds the bridge's container at full size only when the bridge is a HomeBridgeImpl and
        // the container has no parent, so repeated calls never add it twice.
        if (iGameContainer is HomeBridgeImpl) {
            if (iGameContainer.container.parent == null) {
                globalContainer.addView(iGameContainer.container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }
    }

    fun startGameFromJson(params: String, callback: ((Boolean) -> Unit)? = null): Boolean {
        // A parse failure prints the stack trace and returns false without calling the callback;
        // otherwise the result is applyGameConfig's restart flag.
        val config = try {
            gSon.fromJson(params, GameConfig::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            return false
        }
        return applyGameConfig(config, callback)
    }

    fun applyGameConfig(config: GameConfig, callback: ((restart: Boolean) -> Unit)? = null): Boolean {
        // The stored orientation wins over the config: if "landscape" was applied first, a later
        // config asking for "portrait" still applies "landscape".
        val restart = if (orientation.isNullOrEmpty()) {
            applyOrientation(config.deviceOrientation, callback)
        } else {
            applyOrientation(orientation!!, callback)
        }
        // showStatusBar clears the fullscreen flag, and a false value sets it.
        if (config.showStatusBar) {
            ActivityHelper.showSystemUi(activity, View.SYSTEM_UI_FLAG_FULLSCREEN)
        } else {
            ActivityHelper.hideSystemUi(activity, View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
        // Kept so the resume observer can apply it again; that reapply passes no callback.
        this.gameConfig = config
        return restart
    }

    fun loadGameScript(jsFile: File, moduleName: String) {
        // A single .js file is sent to the bridge as it is.
        if (jsFile.isFile && jsFile.name.endsWith(".js", true)) {
            iGameContainer.exportFile(jsFile)
            return
        }
        // Directories and stream-package files are resolved by module name; any other path loads
        // nothing.
        if (jsFile.isDirectory || jsFile.absolutePath.endsWith(StorageUtil.STREAMPACKAGE_FILE_SUFFIX)) {
            if (StreamLoadConfig.isStreamLoadEnabled(appHost.appId)) {
                // With stream loading, only packages whose root equals moduleName are used; "sub"
                // resolves to "sub/game.js" and "sub.js" stays "sub.js".
                appHost.finAppInfo.packages?.forEach {
                    if (it?.root == moduleName) {
                        val scriptName = if (moduleName.endsWith(".js", true)) moduleName else moduleName + File.separator + "game.js"
                        val script = StreamLoadUtils.getPackageFile(activity, scriptName, appHost.appConfig, it)
                        if (script != null && script.exists()) {
                            iGameContainer.exportFile(script)
                        }
                    }
                }
            } else {
                // Without stream loading, a moduleName not ending in .js reads game.js directly
                // inside jsFile, not inside a subfolder named after the module.
                val script = if (moduleName.endsWith(".js", true)) File(jsFile, moduleName) else File(jsFile, "game.js")
                if (script.exists()) {
                    iGameContainer.exportFile(script)
                }
            }
        }
    }

    fun sendEventToGame(event: String, params: String) {
        iGameContainer.sendToServiceJSBridge(event, params)
    }

    fun <T> withGameView(callback: (T) -> Unit) {
        // Does nothing when no game view exists; the cast to T is unchecked, so a mismatched T
        // only fails where the callback uses the value.
        val view = gameView ?: return
        @Suppress("UNCHECKED_CAST")
        callback(view as T)
    }

    fun loadFont(fontFile: File): String {
        // The family name is the MD5 of the absolute path, so the same file always yields the same
        // name; the result is a JSON object with a single fontFamilyName field.
        val fontName = MD5Utils.md5(fontFile.absolutePath)
        val typeface = Typeface.createFromFile(fontFile)
        fontTypefaces[fontName] = typeface
        return JSONObject()
            .put("fontFamilyName", fontName)
            .toString()
    }

    fun notifyModuleState(moduleName: String, state: String) {
        // The event id is moduleName.hashCode(), so the same module name always maps to the same
        // id.
        iGameContainer.notifyServiceEvent(moduleName.hashCode(), moduleName, state)
    }

    fun notifyModuleEvent(moduleName: String, success: Int, fail: Int, complete: Int) {
        // Uses the same hashCode id scheme as notifyModuleState, passing the success, fail and
        // complete values through.
        iGameContainer.notifyPageEvent(moduleName.hashCode(), moduleName, success, fail, complete)
    }

    fun captureScreenshot(screenView: Boolean, onGet: (Bitmap) -> Unit) {
        iGameContainer.captureBitmap(screenView, onGet)
    }

    fun addVisibilityListener(callback: (Boolean) -> Unit) {
        // Duplicates are skipped by equality, and removeVisibilityListener needs the same function
        // instance that was added.
        if (visibilityListeners.contains(callback)) return
        visibilityListeners.add(callback)
    }
}
