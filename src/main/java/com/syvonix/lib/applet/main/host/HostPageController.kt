/*
 * Runs an applet embedded in a host app's activity, made by HostPageManager.createHost. start()
 * either reports a preset error and stops, or sets up FinContext and drives lifecycleRegistry
 * through create, start and resume around opening the pages and starting the service, then reports
 * success. open() reuses the controller for a later request: it swaps in the new info, state and
 * callback, clears the old pages, gives the view a new holder when it was detached, and starts
 * again. release() pauses and stops, and destroy() ends the lifecycle and drops the controller
 * from HostPageManager.
 */
package com.syvonix.lib.applet.main.host

import android.content.Intent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.lifecycle.Lifecycle
import com.syvonix.lib.applet.lifecycle.LifecycleRegistry
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import com.syvonix.lib.applet.sdk.component.ComponentHolder
import com.syvonix.lib.applet.service.AppService

/**
 * The host of an applet embedded as a component in a host app's activity. Its view goes into the
 * host app's layout; its lifecycle runs from start() to destroy().
 */
class HostPageController(
    activity: FragmentActivity,
    finAppInfo: FinAppInfo,
    private var isSingleProcess: Boolean,
    private var error: Error?,
    private var componentCallback: ComponentCallback
) : Host(activity, finAppInfo) {

    /**
     * There is no activity of its own to follow, so this registry hears only the events that
     * start, release and destroy send.
     */
    override val lifecycleRegistry = LifecycleRegistry()

    val view: HostHolder = HostHolder(activity, this)

    /**
     * Pages live in this inner container, so they can be cleared while the holder view stays in
     * the host app's layout.
     */
    private val pageContainer = FrameLayout(activity)

    init {
        view.addView(pageContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun isComponent(): Boolean = true

    override fun onLaunchEnd() = componentCallback.onContentLoaded()

    fun start() {
        val failure = error
        // An error given at construction or to open() is reported and nothing starts; the
        // lifecycle stays where it was.
        if (failure != null) {
            componentCallback.onError(failure.errCode, failure.message)
            return
        }
        // FinContext is initialised before it is set up, and both before any page or the service
        // exists.
        getFinContext().init()
        getFinContext().setup(isSingleProcess)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        apisManager // made now: its API service is bound before the applet's scripts call
        // Pages open while the registry is created but not yet started; the service starts after
        // them.
        openPages(pageContainer)
        // The service runs on from an earlier opening of the same component.
        if (serviceBridge == null) {
            AppService(this).start()
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // Success is reported only after the resume event, with the applet's appId.
        componentCallback.onSuccess(appId)
    }

    /** Opens the applet again for a new request, in the same view when it is still shown. */
    fun open(
        activity: FragmentActivity,
        finAppInfo: FinAppInfo,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        finAppExtensionWhiteList: List<String>?,
        error: Error?,
        finAppConfigStr: String,
        finAppInfoStr: String,
        componentCallback: ComponentCallback
    ) {
        this.finAppInfo = finAppInfo
        this.isSingleProcess = isSingleProcess
        this.error = error
        this.componentCallback = componentCallback
        // The old pages go before start() opens a new page stack in the same container.
        pageContainer.removeAllViews()
        // A view still in a layout is reused where it stands; a detached one gets a new
        // FrameLayout, which the callback receives as a new component, and after that the view has
        // a parent again.
        if (view.parent == null) {
            val container = FrameLayout(activity)
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            componentCallback.onComponentCreated(ComponentHolder(container))
        }
        // start() sends create, start and resume again and replaces pageManager with a new one.
        start()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /** Stops the applet's pages. */
    fun release() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // The stopped pages are removed from the view as well.
        pageContainer.removeAllViews()
    }

    /** Ends the component: it is no longer found by its appId. */
    fun destroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        // Removing comes after the destroy event, so observers still hear it.
        HostPageManager.remove(this)
    }
}
