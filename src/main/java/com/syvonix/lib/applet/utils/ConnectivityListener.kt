/*
 * Contract for being told the device's connection flag and network type.
 */
package com.syvonix.lib.applet.utils

interface ConnectivityListener {
    fun onNetworkChanged(connected: Boolean, networkType: String)
}
