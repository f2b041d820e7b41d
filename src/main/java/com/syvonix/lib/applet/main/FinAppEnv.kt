/*
 * Holds process-wide applet state: a FinAppConfig taken from an intent's JSON extra or passed in
 * directly, plus weak references to home activities. One reference tracks the last activity
 * created or resumed, and a map tracks one per appId. FinAppHomeActivity updates these references
 * through its create, resume and destroy hooks. finAppConfig throws until one of the setup paths
 * has stored a config.
 */
package com.syvonix.lib.applet.main

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.common.gSon
import java.lang.ref.WeakReference

/**
 * 用于保存finAppConfig及小程序页面
 */
@Suppress("DEPRECATION")
object FinAppEnv {

    /**
     * Weak, so a destroyed activity can still be collected; finContext and appletActivity return
     * null once it is gone.
     */
    private var appHomeActivity: WeakReference<FinAppHomeActivity>? = null

    /**
     * On destroy, entries are set to null rather than removed, so an appId key stays in the map.
     */
    private val appHomeActivityMap = mutableMapOf<String, WeakReference<FinAppHomeActivity>?>()

    private var finAppConfigInternal: FinAppConfig? = null
    /**
     * Throws IllegalStateException before setup; callers that may run earlier should check isInit
     * first.
     */
    val finAppConfig: FinAppConfig
        get() = finAppConfigInternal ?: throw IllegalStateException("FinAppEnv not setup")
    val isInit: Boolean
        get() = finAppConfigInternal != null
    var isAppletProcess: Boolean = false

    internal val finContext: FinContext?
        get() = appHomeActivity?.get()?.appHost?.getFinContext()

    val appletActivity: Activity?
        get() = appHomeActivity?.get()

    var userAgent = ""

    fun setup(intent: Intent) {
        update(intent)
    }

    fun update(intent: Intent) {
        val appConfig = intent.getStringExtra("finAppConfig")
        // A missing extra resets the config to null, so a later intent without it makes
        // finAppConfig throw again.
        finAppConfigInternal = if (appConfig != null) {
            gSon.fromJson(appConfig, FinAppConfig::class.java)
        } else null
        // An absent flag counts as false, so isAppletProcess is true unless the intent says single
        // process.
        isAppletProcess = !intent.getBooleanExtra("isSingleProcess", false)
    }

    internal fun onActivityCreate(appId: String, activity: FinAppHomeActivity) {
        appHomeActivity = WeakReference(activity)
        appHomeActivityMap[appId] = WeakReference(activity)
    }

    internal fun onActivityDestroy(appId: String, activity: FinAppHomeActivity) {
        // Clears only if the destroyed activity is still the one referenced; if A then B resumed,
        // destroying A keeps B.
        if (activity == appHomeActivity?.get()) {
            appHomeActivity = null
        }
        if (activity == appHomeActivityMap[appId]?.get()) {
            appHomeActivityMap[appId] = null
        }
    }

    internal fun onActivityResume(appId: String, activity: FinAppHomeActivity) {
        appHomeActivity = WeakReference(activity)
        appHomeActivityMap[appId] = WeakReference(activity)
    }

    fun getAppletActivity(appId: String): Activity? = appHomeActivityMap[appId]?.get()

    internal fun getFinContext(appId: String) = appHomeActivityMap[appId]?.get()?.appHost?.getFinContext()

    /**
     * Sets the config directly, with no JSON step, for callers that already hold a FinAppConfig.
     */
    fun setup(finAppConfig: FinAppConfig, isSingleProcess: Boolean) {
        finAppConfigInternal = finAppConfig
        isAppletProcess = !isSingleProcess
    }
}
