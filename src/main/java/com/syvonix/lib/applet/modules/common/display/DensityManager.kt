/*
 * Aligns a Resources instance with the device's system display values and can also reset its font
 * scale and locale. setupConfig compares density, densityDpi, screenWidthDp and screenHeightDp
 * against Resources.getSystem(). It records the first mismatch of each in a sticky flag and logs
 * it. When auto-fix is enabled in config, it then overwrites the mismatching values with the
 * system ones. The four flags are state shared across calls and stay true until resetFlags or a
 * setter clears them, so each kind of mismatch is logged once per reset.
 */
package com.syvonix.lib.applet.modules.common.display

import android.content.res.Resources
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.LocaleUtils

object DensityManager {

    private var densityChanged = false
    private var densityDpiChanged = false
    private var screenWidthChanged = false
    private var screenHeightChanged = false
    /**
     * System-wide resources, used as the reference values that every call compares against.
     */
    private val systemResources = Resources.getSystem()

    @JvmStatic
    fun setupConfig(resources: Resources, skipFontAndLocale: Boolean) {
        val displayMetrics = resources.displayMetrics
        val configuration = resources.configuration

        val systemDisplayMetrics = systemResources.displayMetrics
        val systemConfiguration = systemResources.configuration

        val systemDensity = systemDisplayMetrics.density
        val systemDensityDpi = systemDisplayMetrics.densityDpi
        val systemScreenWidthDp = systemConfiguration.screenWidthDp
        val systemScreenHeightDp = systemConfiguration.screenHeightDp

        // Collects one line per newly seen mismatch and stays empty when nothing new differs, so
        // nothing is logged. For example, density 3.0 against a system value of 2.75 adds
        // "density:3.0 system:2.75" and sets densityChanged.
        var diffLog = ""
        if (!densityChanged && displayMetrics.density != systemDensity) {
            densityChanged = true
            diffLog += "\ndensity:${displayMetrics.density} system:$systemDensity"
        }
        if (!densityDpiChanged && displayMetrics.densityDpi != systemDensityDpi) {
            densityDpiChanged = true
            diffLog += "\ndensityDpi:${displayMetrics.densityDpi} system:$systemDensityDpi"
        }
        if (!screenWidthChanged && configuration.screenWidthDp != systemScreenWidthDp) {
            screenWidthChanged = true
            diffLog += "\nscreenWidthDp:${configuration.screenWidthDp} system:$systemScreenWidthDp"
        }
        if (!screenHeightChanged && configuration.screenHeightDp != systemScreenHeightDp) {
            screenHeightChanged = true
            diffLog += "\nscreenHeightDp:${configuration.screenHeightDp} system:$systemScreenHeightDp"
        }
        if (diffLog.isNotEmpty()) {
            FLog.d("Resources", "diff density $diffLog")
        }
        // The client config wins when present. Otherwise the environment config is read only once
        // FinAppEnv is initialised, and before that the fix stays off.
        val needFixDensity = FinAppClient.finAppConfig?.isAutoFixDensity
            ?: if (FinAppEnv.isInit)
                FinAppEnv.finAppConfig.isAutoFixDensity
            else
                false

        // Set whenever a value is rewritten below; updateConfiguration runs only when it is true,
        // so a Resources that already matches is left untouched.
        var needGC = false
        if (needFixDensity) {
            if (displayMetrics.density != systemDensity) {
                displayMetrics.density = systemDensity
                needGC = true
            }
            if (displayMetrics.densityDpi != systemDensityDpi) {
                displayMetrics.densityDpi = systemDensityDpi
                needGC = true
            }
            if (configuration.screenWidthDp != systemScreenWidthDp) {
                configuration.screenWidthDp = systemScreenWidthDp
                needGC = true
            }
            if (configuration.screenHeightDp != systemScreenHeightDp) {
                configuration.screenHeightDp = systemScreenHeightDp
                needGC = true
            }
        }

        // Runs independently of the density fix: font scale is forced back to 1.0 and the locale
        // is replaced by the one LocaleUtils returns.
        if (!skipFontAndLocale) {
            if (configuration.fontScale != 1f) {
                configuration.fontScale = 1.0f
                needGC = true
            }
            val customLocale = LocaleUtils.getLocale()
            if (configuration.locale != customLocale) {
                LocaleUtils.setLocale(configuration, customLocale)
                needGC = true
            }
        }

        // Pushes the edited configuration and metrics into the Resources so that later lookups use
        // them.
        if (needGC) {
            resources.updateConfiguration(configuration, displayMetrics)
        }
    }

    @JvmStatic
    fun isDensityChanged(): Boolean {
        return densityChanged
    }

    @JvmStatic
    fun setDensityChanged(densityChanged: Boolean) {
        this.densityChanged = densityChanged
    }

    @JvmStatic
    fun isDensityDpiChanged(): Boolean {
        return densityDpiChanged
    }

    @JvmStatic
    fun setDensityDpiChanged(densityDpiChanged: Boolean) {
        this.densityDpiChanged = densityDpiChanged
    }

    @JvmStatic
    fun isScreenWidthChanged(): Boolean {
        return screenWidthChanged
    }

    @JvmStatic
    fun setScreenWidthChanged(screenWidthChanged: Boolean) {
        this.screenWidthChanged = screenWidthChanged
    }

    @JvmStatic
    fun isScreenHeightChanged(): Boolean {
        return screenHeightChanged
    }

    @JvmStatic
    fun setScreenHeightChanged(screenHeightChanged: Boolean) {
        this.screenHeightChanged = screenHeightChanged
    }

    /**
     * Clears all four flags so the next setupConfig logs mismatches again.
     */
    @JvmStatic
    fun resetFlags() {
        densityChanged = false
        densityDpiChanged = false
        screenWidthChanged = false
        screenHeightChanged = false
    }
}
