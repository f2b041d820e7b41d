/*
 * Asks for runtime permissions one at a time, so each permission gets its own rationale check and
 * its own granted or denied callback. The caller sets callbacks through chained setters, then go()
 * in the base class reaches onRequestPermissions, which fills permissionList and starts the first
 * request. Each result lands in onPermissionResult, which records denials and calls requestNext
 * for the following permission. When the queue runs dry it fires onAllGranted or onDenied, then
 * onComplete, and clear() resets every field.
 */
package com.syvonix.lib.applet.modules.permission.request

import android.content.pm.PackageManager
import android.os.Build

class EachPermissionRequest internal constructor(permissions: Array<out String>) :
    PermissionRequest(permissions) {

    companion object {
        private const val REQUEST_CODE_FOR_EACH = 42

        /**
         * Default rationale hook asks anyway without showing anything; clear() restores it so a
         * reset request behaves as if no hook had been set.
         */
        internal val DEFAULT_ON_SHOW_RATIONALE: (permission: String, handler: RationaleHandler) -> Unit =
            { _, handler -> handler.proceed() }
    }

    /**
     * Queue of permissions still to ask; requestNext removes from the front, so the asking order
     * follows the array given to onRequestPermissions.
     */
    private val permissionList = arrayListOf<String>()
    /**
     * Denials gathered across results, handed to onDenied in one array once the queue is empty.
     */
    private val deniedList = arrayListOf<String>()
    private var onShowRationale = DEFAULT_ON_SHOW_RATIONALE

    private var onAllGranted: (() -> Unit)? = null
    private var onEachGranted: ((permission: String) -> Unit)? = null
    private var onEachDenied: ((permission: String) -> Unit)? = null
    private var onDenied: ((permissions: Array<String>) -> Unit)? = null
    private var onComplete: (() -> Unit)? = null

    /**
     * Pops the next permission and asks for it alone, going through the rationale hook first if
     * the fragment flags it. Returns false only when the queue is empty, which onPermissionResult
     * reads as the end of the run. If the hook cancels, clear() drops the queue and every
     * callback, so no final callback fires.
     */
    private fun requestNext(): Boolean {
        if (permissionList.isNullOrEmpty()) {
            return false
        }
        val permission = permissionList.removeAt(0)
        if (fragment().shouldShowRequestPermissionRationale(permission)) {
            onShowRationale.invoke(permission, object : RationaleHandler {
                override fun proceed() {
                    fragment().requestPermissions(arrayOf(permission), REQUEST_CODE_FOR_EACH)
                }

                override fun cancel() {
                    clear()
                }
            })
        } else {
            fragment().requestPermissions(arrayOf(permission), REQUEST_CODE_FOR_EACH)
        }
        return true
    }

    override fun clear() {
        super.clear()
        permissionList.clear()
        deniedList.clear()
        onShowRationale = DEFAULT_ON_SHOW_RATIONALE
        onAllGranted = null
        onEachGranted = null
        onEachDenied = null
        onDenied = null
        onComplete = null
    }

    override fun isImplicitRequest(): Boolean {
        // True when no callback is set; onRequestPermissions then drops the request outright if
        // the fragment is not resumed, as there is nobody to notify.
        return onAllGranted == null && onEachGranted == null && onEachDenied == null && onDenied == null && onComplete == null
    }

    override fun onDisallowByApplet(onDisallowByApplet: () -> Unit): PermissionRequest {
        return super.onDisallowByApplet(onDisallowByApplet)
    }

    fun onShowRationale(onShowRationale: (permission: String, handler: RationaleHandler) -> Unit): EachPermissionRequest {
        this.onShowRationale = onShowRationale
        return this
    }

    fun onAllGranted(onAllGranted: () -> Unit): EachPermissionRequest {
        this.onAllGranted = onAllGranted
        return this
    }

    fun onEachGranted(onEachGranted: ((permission: String) -> Unit)): EachPermissionRequest {
        this.onEachGranted = onEachGranted
        return this
    }

    fun onEachDenied(onEachDenied: ((permission: String) -> Unit)): EachPermissionRequest {
        this.onEachDenied = onEachDenied
        return this
    }

    fun onDenied(onDenied: (permissions: Array<String>) -> Unit): EachPermissionRequest {
        this.onDenied = onDenied
        return this
    }

    fun onComplete(onComplete: () -> Unit): EachPermissionRequest {
        this.onComplete = onComplete
        return this
    }

    override fun onRequestPermissions(permissions: Array<out String>) {
        if (permissions.isNullOrEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Nothing to request, or no runtime permissions below API 23: treat as granted.
            onAllGranted?.invoke()
            // Each callback is nulled right after it runs so it cannot fire a second time.
            onAllGranted = null
            onComplete?.invoke()
            onComplete = null
            clear()
            return
        }

        if (isAllGranted()) {
            onAllGranted?.invoke()
            onAllGranted = null
            onComplete?.invoke()
            onComplete = null
            clear()
            return
        }

        // A ban returns without clear(); the base class has already reported it through
        // onDisallowByApplet, and the other callbacks stay set.
        if (!isAllowByApplet()) {
            return
        }

        if (!fragment().isResumed && isImplicitRequest()) {
            clear()
            return
        }

        // Refills the queue from scratch; e.g. [CAMERA, MIC] asks for CAMERA first and for MIC
        // only after CAMERA's result arrives.
        permissionList.clear()
        permissionList.addAll(permissions.toList())
        requestNext()
    }

    override fun onPermissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Each system request carries a single permission, so only index 0 is read.
        // Empty results, as when the request is interrupted, end it with onComplete only, as the
        // group request does.
        if (grantResults.isEmpty() || permissions.isEmpty()) {
            onComplete?.invoke()
            clear()
            return
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onEachGranted?.invoke(permissions[0])
        } else {
            deniedList.add(permissions[0])
            onEachDenied?.invoke(permissions[0])
        }

        // e.g. CAMERA granted then MIC denied: requestNext returns false after MIC's result,
        // deniedList is [MIC], so onDenied([MIC]) and then onComplete run while onAllGranted does
        // not.
        if (!requestNext()) {
            if (deniedList.isEmpty()) {
                onAllGranted?.invoke()
                onAllGranted = null
            } else {
                onDenied?.invoke(deniedList.toTypedArray())
                onDenied = null
            }
            onComplete?.invoke()
            onComplete = null
            clear()
        }
    }
}
