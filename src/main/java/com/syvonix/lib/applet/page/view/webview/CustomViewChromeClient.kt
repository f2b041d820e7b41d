/*
 * Shows a page's fullscreen custom view, such as video, over the whole activity window and later
 * takes it down again. On show, it saves the requested orientation and the decor view's system UI
 * flags, forces landscape, wraps the view in a black container added to the decor view, and
 * notifies the host. On hide, it undoes those steps in turn and tells the page its view is hidden.
 * The customView field marks whether fullscreen is active, so show and hide must alternate, and a
 * second show while one is active is refused.
 */
package com.syvonix.lib.applet.page.view.webview

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.syvonix.lib.applet.fullscreen.onEnterFullscreen
import com.syvonix.lib.applet.fullscreen.onExitFullscreen
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.webview.WebChromeClient

abstract class CustomViewChromeClient(
    private val activity: Activity,
    private val host: Host?
) : WebChromeClient() {
    /**
     * Non-null only while fullscreen is active; both entry and exit check it first.
     */
    private var customView: View? = null
    private var customViewCallback: android.webkit.WebChromeClient.CustomViewCallback? = null
    private var customViewContainer: FrameLayout? = null
    private var originalOrientation: Int = -1
    /**
     * -1 means no flags are saved; exit restores them only when a value was saved, then resets the
     * field to -1.
     */
    private var originalSystemUiVisibility: Int = -1

    protected fun getActivity(): Activity {
        return activity
    }

    protected open fun getHost(): Host? {
        return host
    }

    /**
     * Hands the web view an empty full-size frame to show while video loads.
     */
    override fun getVideoLoadingProgressView(): View? {
        return FrameLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    override fun onShowCustomView(view: View, callback: android.webkit.WebChromeClient.CustomViewCallback) {
        enterFullscreen(view, callback)
    }

    private fun enterFullscreen(view: View, callback: android.webkit.WebChromeClient.CustomViewCallback) {
        // Only one custom view can be shown at a time: a second request is dismissed at once
        // through its own callback, and the current fullscreen stays in place.
        if (customView != null) {
            callback.onCustomViewHidden()
            return
        }

        originalOrientation = activity.requestedOrientation
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        val decorView = (activity.window.decorView as FrameLayout)
        originalSystemUiVisibility = decorView.systemUiVisibility

        customViewContainer =
            FullscreenHolder(activity).apply {
                addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setBackgroundColor(Color.BLACK)
                decorView.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }

        customView = view
        customViewCallback = callback
        getHost()?.let { activity.onEnterFullscreen(it) }
    }

    override fun onHideCustomView() {
        exitFullscreen()
    }

    private fun exitFullscreen() {
        if (customView == null) {
            return
        }

        val decorView = (activity.window.decorView as FrameLayout)
        if (originalSystemUiVisibility != -1) {
            decorView.systemUiVisibility = originalSystemUiVisibility
            originalSystemUiVisibility = -1
        }

        customViewContainer?.setBackgroundColor(Color.WHITE)
        decorView.removeView(customViewContainer)
        customViewContainer = null
        customView = null

        // Runs after the fields are cleared, so if it leads back into onHideCustomView, that call
        // stops at the guard above.
        customViewCallback?.onCustomViewHidden()

        // Restores the orientation saved on entry.
        activity.requestedOrientation = originalOrientation
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN) // Show Status Bar
        // Only a PageWebChromeClient can reach its web view through getIWebView; that view's focus
        // is cleared once fullscreen ends.
        if (this is PageWebChromeClient) {
            getIWebView()?.getWebView()?.clearFocus()
        }
        getHost()?.let { activity.onExitFullscreen(it) }
    }
}
