/*
 * Receives the six lifecycle callbacks, one per Lifecycle.Event, with an adapter for callers that
 * need only some of them.
 */
package com.syvonix.lib.applet.lifecycle

interface LifecycleObserver {
    fun onCreate()
    fun onStart()
    fun onResume()
    fun onPause()
    fun onStop()
    fun onDestroy()
}

/**
 * A [LifecycleObserver] whose callbacks do nothing; override only the ones needed.
 */
open class LifecycleObserverAdapter : LifecycleObserver {
    override fun onCreate() {}
    override fun onStart() {}
    override fun onResume() {}
    override fun onPause() {}
    override fun onStop() {}
    override fun onDestroy() {}
}
