package com.syvonix.lib.applet.service

import android.webkit.ValueCallback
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

    abstract fun executeJavaScript2(script: String, fileName: String?, callback: ValueCallback<String>? = null)

    abstract fun evaluateFile(path: String): String?

    abstract fun loadPackageScripts(packages: List<Package>, valueCallback: ValueCallback<String>)

    abstract fun loadPackages(result: List<Package>)

    /** After the framework: the applet's own service code, from its main package. */
    protected fun initNonGame() {
        loadPackages(listOfNotNull(subPackageManager.getMainPackage()))
    }

    /** The service script of each package, by package name, as its archive names it. */
    protected fun groupPackages(packages: List<Package>): Map<String, List<String>> =
        packages.filter { it.name != null }.associate { it.name!! to listOf(SERVICE_SCRIPT) }

    /** The unpacked service script of each package: a subpackage's is prefixed with its name. */
    protected fun getPackageFileNames(packages: List<Package>): List<String> =
        packages.map { if (it.root.isNullOrEmpty() || it.root == "/") SERVICE_SCRIPT else "${it.name}_$SERVICE_SCRIPT" }
}
