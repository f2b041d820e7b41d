/*
 * Callback for cast devices that are added, updated or removed.
 */
package com.syvonix.lib.applet.media.video.cast.listener

import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice

interface OnCastMediaDeviceRegistryListener {
    fun onDeviceAdded(device: CastMediaDevice)

    fun onDeviceUpdated(device: CastMediaDevice)

    fun onDeviceRemoved(device: CastMediaDevice)
}
