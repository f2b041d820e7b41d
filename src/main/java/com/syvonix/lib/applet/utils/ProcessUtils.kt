/*
 * Reports which Android process the code runs in, by name, by pid or by role. Names come from
 * Application.getProcessName on API 28 and later. Older versions fall back to a lookup in
 * ActivityManager's running processes, or, for getCurrentProcessName, to reflection on the
 * application's internal fields.
 */
package com.syvonix.lib.applet.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

/**
 * Matched anywhere in the name, so a process named like com.example:FinApp3 counts as an
 * app-service process.
 */
private val processNameRegex = Regex(":FinApp[0-4]")

fun getProcessName(context: Context): String? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Application.getProcessName()
    } else {
        return getProcessNameByPid(context, Process.myPid())
    }
}

/**
 * 反射获取进程名
 */
private fun getProcessNameViaReflection(context: Context): String {
    return try {
        val application = context.applicationContext as Application
        val loadedApkField = application.javaClass.getField("mLoadedApk")
        loadedApkField.isAccessible = true
        // Any failure in this chain of lookups is caught below, so the method returns its fallback
        // instead of throwing.
        val loadedApk = loadedApkField[application]
        val activityThreadField = loadedApk.javaClass.getDeclaredField("mActivityThread")
        activityThreadField.isAccessible = true
        val activityThread = activityThreadField[loadedApk]
        val getProcessName = activityThread.javaClass.getDeclaredMethod("getProcessName")
        getProcessName.isAccessible = true
        getProcessName.invoke(activityThread) as String
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

fun getCurrentProcessName(context: Context): String? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName()
    else getProcessNameViaReflection(context) // 反射获取进程名称
}

fun isAppServiceProcess(context: Context) = getProcessName(context)?.contains(processNameRegex) == true

fun isMainProcess(context: Context): Boolean {
    // The default process is named after the package, so secondary processes and a null name both
    // give false.
    return getProcessName(context) == context.packageName
}

fun getProcessNameByPid(context: Context, pid: Int): String? {
    (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.runningAppProcesses?.let {
        // Null when the system service or its process list is unavailable, or when no running
        // process has this pid.
        return it.firstOrNull { it.pid == pid }?.processName
    }
    return null
}

fun hasProcessWithPid(context: Context, pid: Int): Boolean {
    return (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.runningAppProcesses?.any { it.pid == pid } ?: false
}

/**
 * The process functions of this file, for callers that name them through ProcessUtils.
 */
object ProcessUtils {
    /**
     * The fully qualified names are needed, because an unqualified call inside this object would
     * resolve to the member itself and recurse.
     */
    @JvmStatic
    fun getCurrentProcessName(context: Context) = com.syvonix.lib.applet.utils.getCurrentProcessName(context)

    @JvmStatic
    fun isAppServiceProcess(context: Context) = com.syvonix.lib.applet.utils.isAppServiceProcess(context)

    @JvmStatic
    fun isMainProcess(context: Context) = com.syvonix.lib.applet.utils.isMainProcess(context)
}
