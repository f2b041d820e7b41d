/*
 * Lets an applet API implement its sync and async entry points as handleSync and handleAsync,
 * while invoke stays fixed. Each async call wraps the caller's callback in an ActivityCallback
 * that holds it weakly and registers on the application's lifecycle callbacks. The wrapper passes
 * on only the first result and then unregisters. If the owning activity is destroyed first, the
 * caller gets a cancel instead.
 */
package com.syvonix.lib.applet.api

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.model.Event
import java.lang.ref.WeakReference
import org.json.JSONObject

abstract class ActivityApi(
    private val activity: FragmentActivity
) : SyncApi(activity) {

    /**
     * Receives the wrapper, not the raw callback, so only the first result method called reaches
     * the caller and later ones are dropped.
     */
    abstract fun handleAsync(event: String?, param: JSONObject?, callback: ActivityCallback)

    /**
     * Returns null for every event by default, so a subclass that only answers asynchronously
     * needs no override.
     */
    open fun handleSync(event: String?, param: JSONObject?): String? {
        return null
    }

    final override fun invoke(event: String?, param: JSONObject?): String? {
        return handleSync(event, param)
    }

    /**
     * Declared final, so subclasses get async requests only through handleAsync with the wrapper
     * in place.
     */
    final override fun invoke(event: String?, param: JSONObject?, callback: ICallback?) {
        // A fresh wrapper per call, so each request registers and removes its own lifecycle
        // watcher.
        handleAsync(event, param, createCallback(callback, activity))
    }

    private fun createCallback(callback: ICallback?, activity: FragmentActivity): ActivityCallback {
        return ActivityCallback(activity, callback)
    }

    class ActivityCallback(
        private val activity: FragmentActivity,
        callback: ICallback?
    ) : ICallback {

        /**
         * Becomes null after the first dispatch, which is what makes later results no-ops.
         */
        private var callbackRef: WeakReference<ICallback>? = WeakReference(callback)
        private val lifecycleCallbacks = object : ActivityLifecycleAdapter() {
            override fun onActivityDestroyed(activity: Activity) {
                // All activities share the application-level callbacks, so only this activity's
                // destruction cancels the request.
                // A callback already gone gets no cancel, but dispatch still stops watching.
                if (activity == this@ActivityCallback.activity) {
                    dispatch {
                        onCancel()
                    }
                }
            }
        }

        // Delivers a single result, then releases the callback and stops watching the activity
        private fun dispatch(function: ICallback.() -> Unit) {
            // Also covers a collected callback: no result is sent, but the watcher is still
            // unregistered so the application drops this wrapper.
            if (isCallbackGone()) {
                callbackRef = null
                activity.application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
                return
            }

            callbackRef?.get()?.function()
            // Example: onSuccess then onFail delivers only onSuccess, because the second dispatch
            // finds the reference null.
            callbackRef?.clear()
            callbackRef = null
            activity.application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        }

        fun isCallbackGone(): Boolean {
            return callbackRef == null || callbackRef?.get() == null
        }

        override fun getEvent(): Event {
            // Throws NullPointerException once the callback is released or collected, or if its
            // event is null.
            return getCallback()?.event!!
        }

        override fun onCancel() {
            dispatch { onCancel() }
        }

        override fun onFail() {
            dispatch { onFail() }
        }

        override fun onSuccess(result: JSONObject?) {
            dispatch { onSuccess(result) }
        }

        /**
         * Forwards without dispatching, so the request stays open and still watches the activity.
         */
        override fun startActivity(intent: Intent?) {
            if (isCallbackGone()) {
                return
            }

            callbackRef?.get()?.startActivity(intent)
        }

        override fun startActivityForResult(intent: Intent?, requestCode: Int) {
            // Always throws, whatever the intent or request code.
            throw UnsupportedOperationException("Do not use this method, " +
                    "use startActivityForResult(Intent, Int, OnActivityResult).")
        }

        override fun onCancel(result: JSONObject?) {
            dispatch { onCancel(result) }
        }

        override fun onFail(result: JSONObject?) {
            dispatch { onFail(result) }
        }

        /**
         * Null after a result has been delivered or once the callback is collected.
         */
        fun getCallback(): ICallback? {
            return callbackRef?.get()
        }

        init {
            // Stays registered until dispatch delivers a result or the callback is gone, or
            // until the activity is destroyed.
            activity.application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        }
    }

    /**
     * Leaves onActivityDestroyed abstract, so each subclass must supply only that method.
     */
    private abstract class ActivityLifecycleAdapter : Application.ActivityLifecycleCallbacks {

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityResumed(activity: Activity) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }
    }
}
