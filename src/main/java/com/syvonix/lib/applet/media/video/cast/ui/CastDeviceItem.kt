/*
 * A cast device row: its display name, device, and mutable selection and connection flags.
 */
package com.syvonix.lib.applet.media.video.cast.ui

import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice

data class CastDeviceItem(
    val name: String,
    var device: CastMediaDevice,
    var isSelected: Boolean = false,
    var isConnected: Boolean = false
)
