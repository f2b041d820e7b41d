package com.syvonix.lib.applet.core.performance

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager

/** The performance manager of the applet that [host] runs. */
class AppletPerformanceManager(private val host: Host) : IAppletPerformanceManager
