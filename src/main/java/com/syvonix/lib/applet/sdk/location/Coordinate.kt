/*
 * Immutable latitude and longitude pair in degrees, passed between conversions and callbacks.
 */
package com.syvonix.lib.applet.sdk.location

data class Coordinate(val latitude: Double, val longitude: Double)
