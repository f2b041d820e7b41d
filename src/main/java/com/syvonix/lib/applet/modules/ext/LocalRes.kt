/*
 * Reads a string resource in the SDK's own locale. It resolves the string through a context built
 * from a copied configuration, which leaves the caller's context and resources unchanged.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.content.res.Configuration
import com.syvonix.lib.applet.utils.LocaleUtils

/**
 * The string in the SDK's locale (LocaleUtils.getLocale()), whatever the locale of [this]
 * context, e.g. the application's; "" when the id is unknown.
 */
fun Context.getLocalResString(resId: Int): String = try {
    val configuration = Configuration(resources.configuration)
    configuration.setLocale(LocaleUtils.getLocale())
    createConfigurationContext(configuration).getString(resId)
} catch (e: Exception) {
    ""
}

/**
 * Renamed for Java, since the extension above compiles to the same static signature.
 */
@JvmName("getLocalResStringOf")
fun getLocalResString(context: Context, resId: Int): String = context.getLocalResString(resId)
