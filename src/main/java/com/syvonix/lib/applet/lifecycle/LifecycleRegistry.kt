/*
 * An owner exposes its registry, and the owner's code calls handleLifecycleEvent, which calls the
 * matching method on each observer in the order they were added.
 */
package com.syvonix.lib.applet.lifecycle

import java.util.concurrent.CopyOnWriteArrayList

interface LifecycleRegistryOwner {
    fun getLifecycleRegistry(): LifecycleRegistry
}

/**
 * Hands each lifecycle event of its owner to the observers added so far; observers may remove
 * themselves while an event is handed on.
 */
class LifecycleRegistry {

    /**
     * Copy-on-write: each dispatch walks a snapshot, so an observer added or removed during it
     * does not change who hears that event.
     */
    private val observers = CopyOnWriteArrayList<LifecycleObserver>()

    fun addObserver(observer: LifecycleObserver) {
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    fun handleLifecycleEvent(event: Lifecycle.Event) {
        observers.forEach {
            when (event) {
                Lifecycle.Event.ON_CREATE -> it.onCreate()
                Lifecycle.Event.ON_START -> it.onStart()
                Lifecycle.Event.ON_RESUME -> it.onResume()
                Lifecycle.Event.ON_PAUSE -> it.onPause()
                Lifecycle.Event.ON_STOP -> it.onStop()
                Lifecycle.Event.ON_DESTROY -> it.onDestroy()
            }
        }
    }
}
