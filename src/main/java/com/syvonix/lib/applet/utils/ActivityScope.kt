/*
 * Keeps one value of type T per Activity, built by the caller's create function on first request
 * and reused after that. The scope registers itself for lifecycle callbacks when it first hands
 * out a value, drops an activity's entry when that activity is destroyed, and unregisters once no
 * entries remain, so it registers again on the next request.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import com.syvonix.lib.applet.modules.log.FLog
import java.util.WeakHashMap

open class ActivityScope<T> : ActivityLifecycleAdapter() {

    private val instances = WeakHashMap<Activity, T>()
    private var callbacksRegistered = false

    open fun obtainOrCreate(activity: Activity, create: (Activity) -> T): T {
        if (activity.isDestroyed) {
            FLog.w(
                "ActivityScope",
                "Do not use obtainOrCreate after the activity is destroyed, or check if activity is destroyed before use"
            )
        }

        // With skipIfDestroyed false, a destroyed activity still gets a value and is stored, after
        // only the warning above.
        return getOrCreate(activity, skipIfDestroyed = false, create)!!
    }

    override fun onActivityDestroyed(activity: Activity) {
        super.onActivityDestroyed(activity)

        instances.remove(activity)

        if (instances.isEmpty()) {
            activity.application.unregisterActivityLifecycleCallbacks(this)
            callbacksRegistered = false
        }
    }

    private fun getOrCreate(
        activity: Activity,
        skipIfDestroyed: Boolean,
        function: (Activity) -> T,
    ): T? {
        if (skipIfDestroyed && activity.isDestroyed) {
            return null
        }

        if (!callbacksRegistered) {
            activity.application.registerActivityLifecycleCallbacks(this)
            callbacksRegistered = true
        }

        return instances[activity] ?: function(activity).also { instances[activity] = it }
    }

    companion object
}
