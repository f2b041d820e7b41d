/*
 * Decides whether the J2V8 runtime can be used, and runs code against a runtime only while it is
 * not yet released.
 */
package com.syvonix.lib.applet.service.j2v8

import android.content.Context
import android.os.Build
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.utils.StorageUtil

/**
 * The getter runs Class.forName on every access, and any Throwable, such as a missing class,
 * yields false.
 */
private val V8_AVAILABLE: Boolean
    get() = try {
        Class.forName("com.eclipsesource.v8.V8")
        true
    } catch (e: Throwable) {
        false
    }

/**
 * All four must hold. The SDK check needs API level above LOLLIPOP_MR1 (22), and the default named
 * directory must exist.
 */
fun canUseV8(context: Context, isEnableV8: Boolean) = V8_AVAILABLE &&
        isEnableV8 &&
        Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
        StorageUtil.hasDefaultNamedDir(context.applicationContext)

/**
 * Does nothing on a released runtime, so the block is skipped rather than run against it.
 */
inline fun executeSafely(v8: V8, execute: V8.() -> Unit) {
    if (!v8.isReleased) {
        v8.execute()
    }
}
