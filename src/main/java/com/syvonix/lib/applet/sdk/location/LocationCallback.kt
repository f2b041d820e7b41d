/*
 * Receives events from a location client: a start notice, each location result, and failures as
 * text.
 */
package com.syvonix.lib.applet.sdk.location

import com.syvonix.lib.applet.sdk.location.model.Location

interface LocationCallback {
    fun onStartLocation()

    fun onLocationResult(location: Location)

    fun onFailure(error: String)
}
