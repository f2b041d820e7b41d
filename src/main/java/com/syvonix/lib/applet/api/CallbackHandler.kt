/*
 * Builds the JSON results that applet APIs report through ICallback: helpers that make an
 * {"errMsg": ...} object, usually "<apiName>:ok", ":fail ..." or ":cancel", and extension
 * functions that pass such an object to onFail. Most ICallback extensions route through fail(), so
 * their messages share one shape, while unknownHost and forceCellularNetworkError build their own
 * objects. unauthorizedMsg turns denied Android permissions into readable labels. callbackDelegate
 * goes the other way and adapts an AppletCallback.ApiCallback back onto an ICallback.
 */
package com.syvonix.lib.applet.api

import android.Manifest
import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.core.domain.DomainChecker
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.AppletCallback
import com.syvonix.lib.applet.utils.AppContextHolder
import org.json.JSONException
import org.json.JSONObject

fun ICallback.userDeny(apiName: String) {
    fail("$apiName:fail user deny")
}

fun ICallback.invalidScope(apiName: String) {
    fail("$apiName:fail invalid scope")
}

fun ICallback.authDeny(apiName: String) {
    fail("$apiName:fail auth deny")
}

/**
 * The blacklist test runs first, so a result that is both blacklisted and outside the domain list
 * gets only the blacklist message.
 */
fun ICallback.illegalDomain(apiName: String, checkResult: DomainChecker.CheckResult) {
    when {
        checkResult.isBlacklisted() -> {
            fail("$apiName:fail url in blacklist")
        }
        checkResult.isNotInDomainList() -> {
            fail("$apiName:fail url not in domain list")
        }
    }
}

fun ICallback.disabled(apiName: String) {
    fail("$apiName:fail disabled")
}

fun ICallback.apiUnimplemented(apiName: String) {
    fail("$apiName:fail api not implemented")
}

/**
 * The message carries no API name prefix, unlike the fail() based helpers.
 */
fun ICallback.forceCellularNetworkError() {
    val errMsg = "cellular network is unavailable"
    val res = JSONObject()
    res.put("errMsg", errMsg)
    onFail(res)
}

/**
 * JvmOverloads lets Java callers omit deniedPermissions, which then counts as no denied
 * permissions.
 */
@JvmOverloads
fun ICallback.unauthorized(apiName: String, deniedPermissions: Array<String>? = null) {
    fail(unauthorizedMsg(apiName, deniedPermissions))
}

/**
 * Unlike fail(), this also puts an errno field next to errMsg, and the message starts with the
 * given prefix, not an API name.
 */
fun ICallback.unknownHost(prefix: String) {
    val errNo = 600001
    val errMsg = "$prefix-105:net::ERR_NAME_NOT_RESOLVED"
    val res = JSONObject()
    res.put("errno", errNo)
    res.put("errMsg", errMsg)
    onFail(res)
}

fun ICallback.disableAuthorized(apiName: String) {
    fail(disableAuthorizedMsg(apiName))
}

fun apiMsg(failMsg: String): JSONObject {
    return JSONObject().put("errMsg", failMsg)
}

fun apiOk(apiName: String): JSONObject {
    return JSONObject().put("errMsg", "$apiName:ok")
}

fun apiOkString(apiName: String): String {
    return apiOk(apiName).toString()
}

fun apiFail(apiName: String): JSONObject {
    return JSONObject().put("errMsg", "$apiName:fail")
}

fun apiFailString(apiName: String): String {
    return apiFail(apiName).toString()
}

fun apiFail(apiName: String, failMsg: String): JSONObject {
    return JSONObject().put("errMsg", "$apiName:fail $failMsg")
}

fun apiFailString(apiName: String, failMsg: String): String {
    return apiFail(apiName, failMsg).toString()
}

/**
 * Falls back to the exception's class name when it has no localized message, so the fail text
 * never reads as "null".
 */
fun apiFail(apiName: String, e: Throwable): JSONObject {
    return apiFail(apiName, e.localizedMessage ?: e.javaClass.name)
}

fun apiCancel(apiName: String): JSONObject {
    return JSONObject().put("errMsg", "$apiName:cancel")
}

fun apiCancelString(apiName: String): String {
    return apiCancel(apiName).toString()
}

/**
 * Example: apiName "x" and [CAMERA, RECORD_AUDIO] with no app context gives "x:fail unauthorized
 * the user has not granted the permission Camera、Record audio". Labels keep the input order,
 * duplicates each add a label, and permissions not listed below add nothing.
 */
fun unauthorizedMsg(apiName: String, deniedPermissions: Array<String>? = null): String {
    val builder = StringBuilder()
    val permissions = deniedPermissions?.toMutableList() ?: mutableListOf()
    // When both location permissions are denied, fine is dropped so the shared location label
    // appears once, not twice.
    if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)
            && permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
        permissions.remove(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    // With no app context, each label falls back to the English text after the elvis operator.
    val context: Context? = AppContextHolder.getAppContext()
    permissions.map {
        when (it) {
            Manifest.permission.ACCESS_COARSE_LOCATION -> {
                builder.append(context?.getString(R.string.fin_applet_get_locat_info) ?: "Get location information")
                builder.append("、")
            }
            Manifest.permission.ACCESS_FINE_LOCATION -> {
                builder.append(context?.getString(R.string.fin_applet_get_locat_info) ?: "Get location information")
                builder.append("、")
            }
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                builder.append(context?.getString(R.string.fin_applet_read_write_ext_storage) ?: "Read and write external storage")
                builder.append("、")
            }
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO -> {
                builder.append(context?.getString(R.string.fin_applet_read_ext_storage) ?: "Read external storage")
                builder.append("、")
            }
            Manifest.permission.RECORD_AUDIO -> {
                builder.append(context?.getString(R.string.fin_applet_record_audio) ?: "Record audio")
                builder.append("、")
            }
            Manifest.permission.CAMERA -> {
                builder.append(context?.getString(R.string.fin_applet_camera) ?: "Camera")
                builder.append("、")
            }
            Manifest.permission.VIBRATE -> {
                builder.append(context?.getString(R.string.fin_applet_vibration) ?: "Vibration")
                builder.append("、")
            }
        }
    }
    // Each label is followed by "、", so the final one is removed to leave only separators between
    // labels.
    if (builder.isNotEmpty() && builder.last() == '、') {
        builder.deleteCharAt(builder.length - 1)
    }
    // If no denied permission had a label, the message is the bare "unauthorized" failure.
    return if (builder.length > 0) {
        "$apiName:fail unauthorized the user has not granted the permission $builder"
    } else {
        "$apiName:fail unauthorized"
    }
}

fun disableAuthorizedMsg(apiName: String): String {
    return "$apiName:fail unauthorized disableauthorized SDK is prohibited from initiating runtime permission requests"
}

/**
 * Uses the name of the callback's own event, giving "<name>:fail cancel" through onFail, not
 * onCancel.
 */
fun ICallback.cancelAsFail() {
    onFail(apiFail(event.name, "cancel"))
}

/**
 * If put throws, the exception is printed and onFail still gets the empty object.
 */
fun ICallback.fail(errMsg: String) {
    val res = JSONObject()
    try {
        res.put("errMsg", errMsg)
    } catch (e: JSONException) {
        e.printStackTrace()
    }
    onFail(res)
}

/**
 * The API name in this message is always "request", whatever API is calling.
 */
fun ICallback.illegalDomain(url: String) {
    fail("request:fail invalid url \"${url}\"")
}

/**
 * A null callback turns every method of the returned object into a no-op.
 */
fun callbackDelegate(callback: ICallback?): AppletCallback {
    return object : AppletCallback.ApiCallback() {

        override fun onSuccess(result: String?) {
            // A null result counts as failure, and onFail is called with no arguments.
            if (result == null) {
                callback?.onFail()
            } else {
                // The result must be the text of a JSON object, or the JSONObject constructor
                // throws. It is wrapped as {"data": ...}.
                callback?.onSuccess(JSONObject().also { res ->
                    res.put("data", JSONObject(result))
                })
            }
        }

        /**
         * The error code and message are dropped, and only a bare onFail reaches the callback.
         */
        override fun onFail(code: Int, message: String) {
            callback?.onFail()
        }

        override fun onCancel() {
            callback?.onCancel()
        }

    }
}
