/*
 * addActivity records a screen and returns an Added, whose finishActivities then closes the
 * earlier screens of the same class; both share one list under its lock.
 */
package com.syvonix.lib.applet.lifecycle

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Keeps the applet screens opened in this process. A process slot hosts one applet at a time, so
 * when a screen of a slot opens, the older screens of the same slot are finished.
 */
object LifecycleHelper {

    private val activities = mutableListOf<WeakReference<Activity>>()

    fun addActivity(activity: Activity): Added {
        synchronized(activities) {
            // Drops collected entries and an earlier entry of the same screen, so each screen
            // appears once.
            activities.removeAll { it.get() == null || it.get() == activity }
            activities.add(WeakReference(activity))
        }
        return Added(activity)
    }

    class Added internal constructor(private val activity: Activity) {

        /** Finishes the older screens of the same class as the one just added. */
        fun finishActivities() {
            val older = synchronized(activities) {
                activities.mapNotNull { it.get() }
                    .filter { it !== activity && it.javaClass == activity.javaClass }
                    .also { list -> activities.removeAll { it.get() in list } }
            }
            // finish runs outside the lock, and screens already finishing are skipped.
            older.filter { !it.isFinishing }.forEach { it.finish() }
        }
    }
}
