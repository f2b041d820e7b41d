/*
 * Plain holder for one cast device's name, id and type.
 */
package com.syvonix.lib.applet.media.video.cast.bean

data class CastMediaDevice(val name: String, val id: String, val deviceType: String)
