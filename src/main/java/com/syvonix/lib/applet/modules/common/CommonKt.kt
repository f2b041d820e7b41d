/*
 * Shared helpers: a broadcast permission name built from the package, a lazy system version label,
 * an event recorder chosen by process type, and one shared Gson instance.
 */
@file:JvmName("CommonKt")

package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.os.Build
import com.syvonix.lib.applet.core.report.AppletEventRecorder
import com.syvonix.lib.applet.core.report.EventRecorder
import com.syvonix.lib.applet.core.report.HostEventRecorder
import com.syvonix.lib.applet.main.FinAppEnv
import com.google.gson.Gson
import com.google.gson.GsonBuilder

fun Context.broadcastPermission(): String {
    return "$packageName.permission.FIN_APPLET_RECEIVER"
}

val androidSystemVersion: String by lazy {
    "Android ${Build.VERSION.RELEASE}"
}

/**
 * Chosen once, on first access, in whichever process reads it.
 */
val eventRecorder: EventRecorder by lazy {
    if (FinAppEnv.isAppletProcess) AppletEventRecorder() else HostEventRecorder()
}

val gSon: Gson by lazy {
    GsonBuilder()
        .create()
}
