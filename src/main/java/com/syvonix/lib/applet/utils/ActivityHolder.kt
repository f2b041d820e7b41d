/*
 * Restricts an activity-scoped store to FinAppHomeActivity. obtainOrCreate casts the activity and
 * throws IllegalArgumentException for any other type. getOrCreate then passes the typed activity
 * to the superclass lookup and wraps the creator so it receives FinAppHomeActivity.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import com.syvonix.lib.applet.main.FinAppHomeActivity

class ActivityHolder<T> : ActivityScope<T>() {

    override fun obtainOrCreate(activity: Activity, creator: (Activity) -> T): T {
        val finAppHomeActivity = activity as? FinAppHomeActivity
                ?: throw IllegalArgumentException("Only accept FinAppHomeActivity")
        return getOrCreate(finAppHomeActivity, creator)
    }

    fun getOrCreate(activity: FinAppHomeActivity, creator: (FinAppHomeActivity) -> T): T {
        return super.obtainOrCreate(activity) { creator(activity) }
    }
}
