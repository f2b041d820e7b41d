/*
 * Base of the engines that run an applet's JS service. It reaches the activity, app info, configs,
 * start params and package manager through appService's host on every read, and leaves the runtime
 * start, script running and package loading to subclasses. Once the framework has loaded, a
 * subclass calls initNonGame for a normal applet or initGame for a mini-game. Remote debug,
 * destroy and custom events do nothing unless overridden.
 */
package com.syvonix.lib.applet.service

import android.webkit.ValueCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameContainer
import com.syvonix.lib.applet.rest.model.Package

/**
 * The engine that runs the applet's JS service for [appService]: it reads the applet from the
 * service's host, loads the service framework and the packages' service scripts, and runs the
 * scripts that the service is asked to run.
 */
abstract class AbsJSEngine(val appService: AppService) : IJSEngine {

    companion object {
        /** The service script of a package, as a package holds it. */
        const val SERVICE_SCRIPT = "appservice.app.js"
    }

    /**
     * These are getters, not stored values: every read goes through appService.host, so they
     * follow the host's current state.
     */
    val activity get() = appService.host.activity

    val appInfo get() = appService.finAppInfo

    val appId: String get() = appInfo.appId

    val finAppConfig get() = appService.finAppConfig

    val appConfig get() = appService.host.appConfig

    /** How the applet was started. */
    val launchParams get() = appService.host.getStartInfo()

    val subPackageManager get() = appService.host.getAppContext().packageManager

    open fun getBridgeTag(): String = javaClass.simpleName

    /** Starts the runtime; scripts run once it is ready. */
    open fun createV8Executor() {
    }

    abstract fun loadService()

    open fun initRemoteDebug() {
    }

    open fun destroy() {
    }

    open fun unsupportedOperation() {
    }

    /** Events that the service's JS publishes to native itself (custom_event_…). */
    open fun dispatchCustomEvent(eventType: String?, paramStr: String?, eventPath: String?) {
    }

    abstract fun executeJavaScript(script: String, valueCallback: ValueCallback<String>? = null)

    abstract fun executeOnV8(script: String, fileName: String?, callback: ValueCallback<String>? = null)

    abstract fun evaluateFile(path: String): String?

    abstract fun loadPackageScripts(packages: List<Package>, valueCallback: ValueCallback<String>)

    abstract fun loadPackages(result: List<Package>)

    /**
     * After the framework: the applet's own service code, from its main package; with it in, the
     * pooled web views and the page already open load the view frame.
     */
    protected fun initNonGame() {
        // With no main package, an empty list is loaded.
        loadPackages(listOfNotNull(subPackageManager.getMainPackage()))
        // The web view work must run on the UI thread.
        activity.runOnUiThread {
            appService.webViewManager.preLoadViewHtmlWhenSubPackagesLoad(appInfo)
            // The open page preloads only if the sub-packages are already loaded as well.
            if (subPackageManager.isSubPackagesLoaded()) {
                appService.host.getCurrentPage()?.webView?.preLoadViewHtml(subPackageManager.getRootDir())
            }
        }
    }

    /** After the framework: a mini-game's main package runs in its game container, and the game starts. */
    protected fun initGame() = activity.runOnUiThread {
        // The cast requires a FinAppHomeActivity; any other activity throws ClassCastException.
        GameContainer(activity as FinAppHomeActivity).apply {
            // A missing main package passes an empty root.
            loadGameScript(subPackageManager.getRootDir(), subPackageManager.getMainPackage()?.root.orEmpty())
            startGame()
        }
    }

    /** The service script of each package, by package name, as its archive names it. */
    protected fun groupPackages(packages: List<Package>): Map<String, List<String>> =
        packages.filter { it.name != null }.associate { it.name!! to listOf(SERVICE_SCRIPT) }

    /** The unpacked service script of each package. */
    protected fun getPackageFileNames(packages: List<Package>): List<String> = packages.map(subPackageManager::serviceScriptOf)
}
