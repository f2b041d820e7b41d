/*
 * Tracks which classes implement native views: a map from a type string to an INativeView class,
 * plus single slots for live player, live pusher and camera classes. Register calls and setters
 * fill this state. The getters report it either as classes or, for the three built-in slots, as
 * class names.
 */
package com.syvonix.lib.applet.sdk.impl

import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.sdk.api.INativeViewManager

typealias ViewsMap = MutableMap<String, Class<out INativeView>>

internal class NativeViewManagerImpl : INativeViewManager {

    companion object {

    }

    // Each slot is null until its setter runs, and a null slot is left out of
    // getInnerRegisterViews.
    private var livePlayerClass: Class<out ILivePlayer>? = null
    private var livePusherClass: Class<out ILivePusher>? = null
    private var cameraClass: Class<out ICamera>? = null

    private val registeredViewClasses: ViewsMap = LinkedHashMap<String, Class<out INativeView>>()

    override fun registerNativeView(type: String, cls: Class<out INativeView>) {
        // Registering the same type again replaces its class.
        registeredViewClasses.put(type, cls)
    }

    override fun unregisterNativeView(type: String) {
        registeredViewClasses.remove(type)
    }

    // Builds a fresh map on each call, in the order live-player, live-pusher, camera. With only
    // the camera set, the result has one entry: camera mapped to its class name.
    override fun getInnerRegisterViews(): MutableMap<String, String> {
        val innerView = LinkedHashMap<String, String>()
        livePlayerClass?.let {
            innerView.put("live-player", it.name)
        }
        livePusherClass?.let {
            innerView.put("live-pusher", it.name)
        }
        cameraClass?.let {
            innerView.put("camera", it.name)
        }
        return innerView
    }

    override fun getRegisterView(type: String): Class<out INativeView>? {
        return registeredViewClasses[type]
    }

    override fun getRegisterViews(): MutableMap<String, Class<out INativeView>> {
        // Returns a HashMap copy, so callers can change it without touching the registry, but
        // insertion order is not kept.
        return HashMap(registeredViewClasses)
    }

    override fun setLivePlayer(cls: Class<out ILivePlayer>) {
        livePlayerClass = cls
    }

    override fun setLivePusher(cls: Class<out ILivePusher>) {
        livePusherClass = cls
    }

    override fun setCamera(cls: Class<out ICamera>) {
        cameraClass = cls
    }

}
