/*
 * Immutable holder for one position fix: coordinate type label (the only nullable field),
 * latitude, longitude, altitude, speed and three accuracy figures.
 */
package com.syvonix.lib.applet.sdk.location.model

data class Location(
    val coordType: String?,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val altitude: Double,
    val speed: Double,
    val verticalAccuracy: Double,
    val horizontalAccuracy: Double
)
