/*
 * Keeps one value per app id of a FinAppHomeActivity host, building it with the generator on a
 * miss. It drops the value when a FinAppHomeActivity with that app id is destroyed.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import com.syvonix.lib.applet.main.FinAppHomeActivity

object ActivityScopedCache {
    @Synchronized
    inline fun <T> getOrCreate(
        host: FinAppHomeActivity,
        cache: MutableMap<String, T>,
        generator: (FinAppHomeActivity) -> T
    ): T {
        val appId = host.appHost.appId
        return cache[appId] ?: generator(host).also {
            cache[appId] = it
            // The callback is registered only on a miss, and it unregisters itself after removing
            // the entry.
            host.application.registerActivityLifecycleCallbacks(object :
                ActivityLifecycleAdapter() {
                override fun onActivityDestroyed(activity: Activity) {
                    if (activity is FinAppHomeActivity) {
                        if (activity.appHost.appId == appId) {
                            cache.remove(appId)
                            activity.application.unregisterActivityLifecycleCallbacks(this)
                        }
                    }
                }
            })
        }
    }
}
