/*
 * Base for one-shot permission requests hosted by a PermissionsFragment. attachTo supplies the
 * fragment, and go() runs once on the main thread. It either calls the subclass's
 * onRequestPermissions at once or, while the fragment has no activity yet, stores that call until
 * onFragmentCreated runs it. Shared helpers check whether every permission is already granted and
 * whether the applet configuration forbids asking, and onFragmentDestroy drops the fragment and
 * resets state through clear().
 */
package com.syvonix.lib.applet.modules.permission.request

import android.app.Fragment
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import androidx.core.app.ActivityCompat
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.permission.PermissionsFragment

abstract class PermissionRequest internal constructor(private val permissions: Array<out String>) {

    companion object {

    }

    /**
     * Set by attachTo; fragment() asserts it non-null, so every step needing it must come after
     * attachTo and before onFragmentDestroy.
     */
    private var fragment: PermissionsFragment? = null
    /**
     * Deferred start, kept only while the fragment has no activity; onFragmentCreated runs it once
     * and drops it.
     */
    private var onCreateTask: Runnable? = null
    /**
     * Set after the first go(), even when the start is deferred, so any second go() throws.
     */
    private var isUsed = false
    private var onDisallowByApplet: (() -> Unit)? = null

    interface RationaleHandler {
        /**
         * Proceed with the permission request.
         */
        fun proceed()

        /**
         * Abort the permission request.
         */
        fun cancel()
    }

    abstract fun isImplicitRequest(): Boolean

    internal fun attachTo(fragment: PermissionsFragment) {
        this.fragment = fragment
    }

    /**
     * Subclasses extend this to drop their own callbacks and call super so the disallow callback
     * goes too.
     */
    internal open fun clear() {
        onDisallowByApplet = null
    }

    internal abstract fun onRequestPermissions(permissions: Array<out String>)

    internal abstract fun onPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)

    internal fun onFragmentDestroy() {
        this.fragment = null
        clear()
    }

    internal fun fragment(): Fragment = fragment!!

    open fun onDisallowByApplet(onDisallowByApplet: () -> Unit): PermissionRequest {
        this.onDisallowByApplet = onDisallowByApplet
        return this
    }

    fun go() {
        if (isUsed) {
            throw IllegalStateException("Do not reuse PermissionRequest instance.")
        }
        check(Looper.getMainLooper() == Looper.myLooper()) {
            "Should call this on main thread."
        }
        // Throws if attachTo has not run yet.
        val fragment = fragment()
        if (fragment.activity == null) {
            onCreateTask = Runnable {
                onRequestPermissions(permissions)
            }
        } else {
            onRequestPermissions(permissions)
        }
        isUsed = true
    }

    internal fun onFragmentCreated() {
        onCreateTask?.run()
        onCreateTask = null
    }

    internal fun isAllGranted(): Boolean {
        // Below API 23 the loop is skipped and true is returned; an empty permissions array also
        // gives true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (permission in permissions) {
                val result = ActivityCompat.checkSelfPermission(fragment().context!!, permission)
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }
        return true
    }

    internal fun isAllowByApplet(): Boolean {
        // Which config applies depends on whether the hosting activity runs in the applet process;
        // on the client side a missing config counts as allowed, and either ban reports through
        // onDisallowByApplet and returns false.
        if (FinAppProcess.isFinAppProcess(fragment!!.activity!!)) {
            if (FinAppEnv.finAppConfig.isDisableRequestPermissions) {
                onDisallowByApplet?.invoke()
                return false
            }
        } else if (FinAppClient.finAppConfig?.isDisableRequestPermissions == true) {
            onDisallowByApplet?.invoke()
            return false
        }
        return true
    }
}
