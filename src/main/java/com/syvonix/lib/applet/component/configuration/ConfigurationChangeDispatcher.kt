/*
 * A private constructor and ActivityScope.obtainOrCreate give each activity one dispatcher. The
 * dispatcher registers itself with the activity for component callbacks and passes every
 * configuration change on to its listeners. A second callback on the application waits for that
 * same activity's destruction. It then undoes both registrations and empties the listener list, so
 * nothing here keeps the activity or its listeners afterwards.
 */
package com.syvonix.lib.applet.component.configuration

import android.app.Activity
import android.content.ComponentCallbacks
import android.content.res.Configuration
import com.syvonix.lib.applet.utils.ActivityLifecycleAdapter
import com.syvonix.lib.applet.utils.ActivityScope
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One per activity: hands the activity's configuration changes to the listeners added for it, and
 * lets go of the activity when it is destroyed.
 */
class ConfigurationChangeDispatcher private constructor(activity: Activity) : ComponentCallbacks {

    /**
     * Copy-on-write, so dispatch iterates a snapshot and a listener may be added while a change is
     * being delivered.
     */
    private val listeners = CopyOnWriteArrayList<ConfigurationChangeListener>()

    init {
        activity.registerComponentCallbacks(this)
        activity.application.registerActivityLifecycleCallbacks(object : ActivityLifecycleAdapter() {
            override fun onActivityDestroyed(destroyed: Activity) {
                // The application reports the destruction of every activity; all but this
                // dispatcher's own are ignored.
                if (destroyed !== activity) return
                activity.unregisterComponentCallbacks(this@ConfigurationChangeDispatcher)
                activity.application.unregisterActivityLifecycleCallbacks(this)
                listeners.clear()
            }
        })
    }

    fun addListener(listener: ConfigurationChangeListener) {
        // A listener that is already present is not added again, so it is told once per change.
        listeners.addIfAbsent(listener)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        listeners.forEach { it.onConfigurationChanged(newConfig) }
    }

    override fun onLowMemory() {
    }

    companion object {
        private val dispatchers = ActivityScope<ConfigurationChangeDispatcher>()

        @JvmStatic
        fun get(activity: Activity): ConfigurationChangeDispatcher =
            dispatchers.obtainOrCreate(activity) { ConfigurationChangeDispatcher(it) }
    }
}
