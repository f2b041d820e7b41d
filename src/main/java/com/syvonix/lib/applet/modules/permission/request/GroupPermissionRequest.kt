/*
 * Asks for all permissions in one system request and reports one combined outcome. After chained
 * setters, go() reaches onRequestPermissions, which takes the same early exits as the
 * per-permission request. It then gathers the permissions needing a rationale and either passes
 * them to the rationale hook or requests at once. onPermissionResult splits the grant results into
 * granted and denied, calls onGranted or onDenied, and ends with onComplete.
 */
package com.syvonix.lib.applet.modules.permission.request

import android.content.pm.PackageManager
import android.os.Build

class GroupPermissionRequest internal constructor(permissions: Array<out String>) :
    PermissionRequest(permissions) {

    companion object {
        private const val TAG = "GroupPermissionRequest"
        private const val REQUEST_CODE_FOR_GROUP = 42

        /**
         * Default hook proceeds with the request without showing anything; clear() and each
         * rationale round restore it.
         */
        private val DEFAULT_ON_SHOW_RATIONALE: (permissions: List<String>, handler: RationaleHandler) -> Unit =
            { _, handler -> handler.proceed() }
    }

    private var onShowRationale = DEFAULT_ON_SHOW_RATIONALE

    private var onGranted: (() -> Unit)? = null
    private var onDenied: ((permissions: Array<String>) -> Unit)? = null
    private var onComplete: (() -> Unit)? = null

    override fun clear() {
        super.clear()
        onGranted = null
        onDenied = null
        onShowRationale = DEFAULT_ON_SHOW_RATIONALE
        onComplete = null
    }

    override fun isImplicitRequest(): Boolean {
        // True when no callback is set, in which case a request made while the fragment is not
        // resumed is dropped.
        return onGranted == null && onDenied == null && onComplete == null
    }

    fun onShowRationale(onShowRationale: (permissions: List<String>, handler: RationaleHandler) -> Unit): GroupPermissionRequest {
        this.onShowRationale = onShowRationale
        return this
    }

    /**
     * Setters take null, so a callback can be unset; with all three null the request counts as
     * implicit again.
     */
    fun onGranted(onGranted: (() -> Unit)?): GroupPermissionRequest {
        this.onGranted = onGranted
        return this
    }

    fun onDenied(onDenied: ((permissions: Array<String>) -> Unit)?): GroupPermissionRequest {
        this.onDenied = onDenied
        return this
    }

    fun onComplete(onComplete: (() -> Unit)?): GroupPermissionRequest {
        this.onComplete = onComplete
        return this
    }


    /**
     * Overridden only to narrow the return type, so a chain can go on with this class's setters.
     */
    override fun onDisallowByApplet(onDisallowByApplet: () -> Unit): GroupPermissionRequest {
        super.onDisallowByApplet(onDisallowByApplet)
        return this
    }

    override fun onRequestPermissions(permissions: Array<out String>) {
        if (permissions.isNullOrEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Nothing to request, or no runtime permissions below API 23: treat as granted.
            onGranted?.invoke()
            onGranted = null
            onComplete?.invoke()
            onComplete = null
            clear()
            return
        }

        if (isAllGranted()) {
            onGranted?.invoke()
            onGranted = null
            onComplete?.invoke()
            onComplete = null
            clear()
            return
        }

        if (!isAllowByApplet()) {
            return
        }

        if (!fragment().isResumed && isImplicitRequest()) {
            clear()
            return
        }
        // Only flagged permissions reach the hook, but proceed() still asks for the whole array;
        // e.g. [CAMERA, MIC] with only MIC flagged shows the hook for [MIC], then requests both.
        val rationalePermission = permissions.filter {
            fragment().shouldShowRequestPermissionRationale(it)
        }
        if (!rationalePermission.isNullOrEmpty()) {
            onShowRationale.invoke(rationalePermission, object : RationaleHandler {
                override fun proceed() {
                    fragment().requestPermissions(permissions, REQUEST_CODE_FOR_GROUP)
                }

                override fun cancel() {
                    clear()
                }
            })
            // Reset right after the hook is invoked, so a later rationale uses the default; the
            // handler already given out keeps working because it captures the permissions, not the
            // hook.
            onShowRationale = DEFAULT_ON_SHOW_RATIONALE
        } else {
            fragment().requestPermissions(permissions, REQUEST_CODE_FOR_GROUP)
        }
    }

    override fun onPermissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Empty results skip both outcome callbacks and go straight to onComplete.
        if (grantResults.isNotEmpty()) {
            val deniedList = arrayListOf<String>()
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // Results are matched to permissions by index; e.g. results [GRANTED, DENIED]
                    // for [CAMERA, MIC] put only MIC in the denied array.
                    deniedList.add(permissions[i])
                }
            }
            if (deniedList.isEmpty()) {
                onGranted?.invoke()
                onGranted = null
            } else {
                onDenied?.invoke(deniedList.toTypedArray())
                onDenied = null
            }
        }
        // onComplete runs last on every result, whatever the grants.
        onComplete?.invoke()
        onComplete = null
    }
}
