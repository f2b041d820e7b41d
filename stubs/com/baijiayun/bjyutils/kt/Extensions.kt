// Stand-in for the Baijiayun utils SDK (bjyutils): the Kotlin helpers that the UI screens call.
package com.baijiayun.bjyutils.kt

import android.content.res.Resources

/** Density-independent pixels to pixels, on the device's display. */
@get:JvmName("dpValue")
val Int.dp: Int
    get() = Math.round(this * Resources.getSystem().displayMetrics.density)

fun Int.getDp(): Int = dp

/** A mainland-China mobile number: 11 digits, starting 13 to 19. */
fun isMobileNumber(number: String): Boolean = Regex("1[3-9]\\d{9}").matches(number)
