/*
 * Reads the SDK's configured locale and writes a locale into a Configuration; the read picks its
 * config by whether FinAppEnv is initialised.
 */
package com.syvonix.lib.applet.utils

import android.content.res.Configuration
import android.os.LocaleList
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import java.util.Locale

object LocaleUtils {
    /**
     * The locale of the SDK's config: the applet's in an applet process, the host's in the main
     * process; the system's before any config is set.
     */
    @JvmStatic
    fun getLocale(): Locale =
        (if (FinAppEnv.isInit) FinAppEnv.finAppConfig else FinAppClient.finAppConfig)?.locale
            ?: Locale.getDefault()

    @JvmStatic
    fun setLocale(configuration: Configuration, locale: Locale) {
        // Replaces the configuration's whole locale list with this single locale.
        configuration.setLocales(LocaleList(locale))
    }
}
