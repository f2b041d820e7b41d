/*
 * Implemented by code that wants a single activity's configuration changes, delivered through
 * ConfigurationChangeDispatcher.
 */
package com.syvonix.lib.applet.component.configuration

import android.content.res.Configuration

/**
 * Told of each configuration change of the activity it was added for.
 */
interface ConfigurationChangeListener {
    fun onConfigurationChanged(newConfig: Configuration)
}
