/*
 * Runtime permission helpers for activities. Each checkPermissions variant posts its work to the
 * UI thread, builds a request through askForPermissions and routes the results to caller lambdas.
 * askForPermissions and askForPermissionsForEach create a request object and hand it to
 * PermissionsFragment.obtain, which receives the system callback. The caller then chains its
 * handlers and calls go. isPermissionGranted only checks the current state and never asks.
 */
package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.request.EachPermissionRequest
import com.syvonix.lib.applet.modules.permission.request.GroupPermissionRequest

fun Activity.askForPermissions(vararg permissions: String): GroupPermissionRequest {
    return GroupPermissionRequest(permissions).also {
        PermissionsFragment.obtain(this, it)
    }
}

fun Activity.askForPermissionsForEach(vararg permissions: String): EachPermissionRequest {
    return EachPermissionRequest(permissions).also {
        PermissionsFragment.obtain(this, it)
    }
}

@Deprecated(message = "Do not use this method, especially in ext sdk, this may cause \"NoSuchMethodError\". Use askForPermissions or askForPermissionsForEach instead.")
@JvmOverloads
fun Activity.checkPermissions(
    permissions: Array<String>,
    granted: (() -> Unit)? = null,
    showRationale: ((Activity, Array<String>, () -> Unit) -> Unit)? = null,
    denied: ((Array<String>) -> Unit)? = null,
    disableRequestPermissions: (() -> Unit)? = null
) {
    runOnUiThread {
        // The steps run in order. Empty input and already granted permissions call granted without
        // asking, then the config ban is checked, and only then is a request made.
        if (permissions.isEmpty()) {
            granted?.invoke()
            return@runOnUiThread
        }
        if (isPermissionGranted(*permissions)) {
            granted?.invoke()
            return@runOnUiThread
        }
        //是否能重新申请
        val disableRequestPermissionsApplet = if (FinAppProcess.isFinAppProcess(this)) {
            FinAppEnv.finAppConfig.isDisableRequestPermissions
        } else {
            FinAppClient.finAppConfig?.isDisableRequestPermissions == true
        }
        if (disableRequestPermissionsApplet){
            disableRequestPermissions?.invoke()
            return@runOnUiThread
        }
        askForPermissions(*permissions)
            .onShowRationale { perms, handler ->
                FLog.d("PermissionKt", "checkPermissions-onShowRationale ${perms.joinToString()}")
                // With no rationale lambda the request proceeds at once; otherwise the caller
                // decides when to continue by calling the function passed in.
                if (showRationale != null) {
                    showRationale(this, perms.toTypedArray()) { handler.proceed() }
                } else {
                    handler.proceed()
                }
            }
            .onGranted(granted)
            .onDenied(denied)
            .go()
    }
}

/**
 * The shape the web views call. A permission denied for good (the system shows no dialog for it
 * any more), or one the applet config forbids asking for, answers onNeverAsk when it is given.
 */
fun Activity.checkPermissions(
    vararg permissions: String,
    onGranted: () -> Unit,
    onDenied: ((Array<String>) -> Unit)? = null,
    onNeverAsk: (() -> Unit)? = null
) = runOnUiThread {
    askForPermissions(*permissions)
        .onGranted(onGranted)
        .onDenied { denied ->
            if (onNeverAsk != null && denied.any { !shouldShowRequestPermissionRationale(it) }) {
                onNeverAsk()
            } else {
                onDenied?.invoke(denied)
            }
        }
        .onDisallowByApplet { onNeverAsk?.invoke() }
        .go()
}

/**
 * The shape the file picker calls: onCancel when the applet config forbids asking, onRefused when
 * a permission is denied.
 */
fun Activity.checkPermissions(
    permissions: Array<String>,
    onGranted: () -> Unit,
    onCancel: () -> Unit,
    onRefused: () -> Unit
) = runOnUiThread {
    // The denied list is dropped, so onRefused only learns that something was refused.
    askForPermissions(*permissions).onGranted(onGranted).onDenied { onRefused() }.onDisallowByApplet(onCancel).go()
}

/**
 * The top-level and extension forms share one JVM signature, so the distinct JvmName values keep
 * them from clashing.
 */
@JvmName("askForPermissionsOf")
fun askForPermissions(activity: Activity, vararg permissions: String) = activity.askForPermissions(*permissions)

@JvmName("isPermissionGrantedTo")
fun isPermissionGranted(context: Context, vararg permission: String) = context.isPermissionGranted(*permission)

fun Context.isPermissionGranted(vararg permission: String): Boolean {
    // An empty list is reported as granted.
    return permission.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
}
