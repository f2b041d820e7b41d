/*
 * Keeps native view classes by type string, looked up singly or all at once, plus the classes for
 * the live player, the live pusher and the camera.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView

/** Same-layer native views that the host registers by type. */
interface INativeViewManager {
    fun registerNativeView(type: String, cls: Class<out INativeView>)

    fun unregisterNativeView(type: String)

    /**
     * Inner views map a type to a class name string, while getRegisterViews maps a type to a Class
     * object.
     */
    fun getInnerRegisterViews(): MutableMap<String, String>

    fun getRegisterView(type: String): Class<out INativeView>?

    fun getRegisterViews(): MutableMap<String, Class<out INativeView>>

    fun setLivePlayer(cls: Class<out ILivePlayer>)

    fun setLivePusher(cls: Class<out ILivePusher>)

    fun setCamera(cls: Class<out ICamera>)
}
