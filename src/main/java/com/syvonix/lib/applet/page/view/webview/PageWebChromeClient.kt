/*
 * Handles browser-chrome events for an applet page web view on top of CustomViewChromeClient.
 * Geolocation and camera or microphone requests are checked against Android runtime permissions
 * before the page gets an answer. Progress and title changes go to the owner through
 * PageChromeCallback, and file chooser requests go to a lazily built picker. The owner must
 * forward activity results through onActivityResult so the picker can receive the chosen files.
 */
package com.syvonix.lib.applet.page.view.webview

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import androidx.appcompat.app.AlertDialog
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.JsResult

internal class PageWebChromeClient(private val activity: Activity, private val host: Host, private val callback: PageChromeCallback) :
    CustomViewChromeClient(activity, host) {
    private val filePicker by lazy {
        FinHTMLWebViewFilePicker(
            activity
        )
    }
    var webView: IWebView? = null

    override fun getHost(): Host = host

    override fun onExceededDatabaseQuota(
        url: String?,
        databaseIdentifier: String?,
        quota: Long,
        estimatedDatabaseSize: Long,
        totalQuota: Long, quotaUpdater: WebStorage.QuotaUpdater
    ) {
        // Grants twice the current total quota whatever estimatedDatabaseSize asks for, e.g. a
        // totalQuota of 10 MB becomes 20 MB.
        quotaUpdater.updateQuota(2 * totalQuota)
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback
    ) {

        // The Android location permissions are asked for first. Only once they are granted does
        // the user see a dialog naming the origin, and choosing allow answers the page with allow
        // and retain both true.
        activity.askForPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .onGranted {
                AlertDialog.Builder(activity)
                    .setMessage(origin + activity.getString(R.string.fin_applet_request_location_information))
                    .setPositiveButton(
                        activity.getString(R.string.fin_applet_allow),
                        DialogInterface.OnClickListener { _, _ -> callback.invoke(origin, true, true) }
                    )
                    .setNegativeButton(
                        activity.getString(R.string.fin_applet_scope_location_disallow),
                        null
                    )
                    .create()
                    .show()
            }.go()
    }

    override fun onJsAlert(webView: IWebView, url: String?, message: String?, result: JsResult): Boolean {
        // Confirming first means the page's alert() call is already answered when the base handler
        // runs.
        result.confirm()
        return super.onJsAlert(webView, url, message, result)
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // The request is only inspected on Lollipop and above; below that this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val resources = request.resources
            val permissions = HashSet<String>()
            if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                permissions.add(Manifest.permission.RECORD_AUDIO)
            }
            if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                permissions.add(Manifest.permission.CAMERA)
            }
            // Audio capture maps to RECORD_AUDIO and video capture to CAMERA. E.g. resources
            // [AUDIO_CAPTURE, PROTECTED_MEDIA_ID] give permissionsArr [RECORD_AUDIO] and
            // grantedResources [AUDIO_CAPTURE].
            val permissionsArr = permissions.toTypedArray()
            val grantedResources = resources.filter {
                it == PermissionRequest.RESOURCE_AUDIO_CAPTURE || it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
            }.toTypedArray()
            // A request with no audio or video capture entry, such as one for protected media
            // only, is denied at once without asking the user.
            if (grantedResources.isEmpty()) {
                request.deny()
                return
            }
            if (activity.isPermissionGranted(*permissionsArr)) {
                // Only the mapped audio and video capture entries are granted.
                request.grant(grantedResources)
            } else {
                // Missing runtime permissions are requested. The page gets a grant only if the
                // user allows them, and a denial both on refusal and when requesting is disabled.
                activity.checkPermissions(permissionsArr, granted = {
                    request.grant(grantedResources)
                }, denied = {
                    request.deny()
                }, disableRequestPermissions = {
                    request.deny()
                })
            }
        }
    }

    override fun onProgressChanged(webView: IWebView, newProgress: Int) {
        super.onProgressChanged(webView, newProgress)
        callback.onProgressChanged(webView, newProgress)
    }

    override fun onReceivedTitle(webView: IWebView, title: String?) {
        super.onReceivedTitle(webView, title)
        callback.onReceivedTitle(webView, title)
    }

    override fun onShowFileChooser(
        webView: IWebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        // The picker's return value goes straight back to the web view as the answer to whether
        // the chooser request was taken over.
        return filePicker.onShowFileChooser(filePathCallback, fileChooserParams)
    }

    override fun openFileChooser(valueCallback: ValueCallback<Uri>, acceptType: String, capture: String) {
        // Only the callback and accept type reach the picker; the capture argument is dropped.
        filePicker.openFileChooser(valueCallback, acceptType)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is passed on unfiltered, so chooser results only reach the picker if the
        // hosting activity forwards its results here.
        filePicker.onActivityResult(requestCode, resultCode, data)
    }

    interface PageChromeCallback {
        fun onProgressChanged(view: IWebView?, newProgress: Int)
        fun onReceivedTitle(view: IWebView?, title: String?)
    }
}
