package com.syvonix.lib.applet.main.event

/**
 * Marker interface with no members; PerformanceEventReporter implements it.
 */
interface EventTracker
