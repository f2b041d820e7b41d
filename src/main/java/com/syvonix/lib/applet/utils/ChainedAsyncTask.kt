/*
 * Wraps an AsyncTask so callbacks are set through chained setters, and start runs the block on a
 * background thread with the fixed input. The block reports progress through an IntCallback that
 * feeds onProgressUpdate. A non-null result leads to onSuccess, a thrown error leads to onError,
 * and a cancel leads to onCancel. Each of these then calls onComplete on the main thread and
 * clears all callbacks. bindHost cancels the task if it is still running when the host's lifecycle
 * reaches onDestroy.
 */
package com.syvonix.lib.applet.utils

import android.os.AsyncTask
import com.syvonix.lib.applet.lifecycle.LifecycleObserver
import com.syvonix.lib.applet.main.host.Host

/**
 * AsyncTask 的代理类，通过链式调用，更好的控制 task
 */
class ChainedAsyncTask<I, O>(
        private val input: I,
        private val block: (progressCallback: IntCallback, input: I) -> O
) : AsyncTask<I, Int, O>() {
    private var onStart: (() -> Unit)? = null
    private var onProgress: ((Int) -> Unit)? = null
    private var onSuccess: ((O) -> Unit)? = null
    private var onError: ((Throwable) -> Unit)? = null
    private var onCancel: (() -> Unit)? = null
    private var onComplete: (() -> Unit)? = null
    /**
     * Handed to the block; each onResult goes through publishProgress, so the value arrives in
     * onProgressUpdate on the main thread.
     */
    private val reporter = object : IntCallback {
        override fun onResult(result: Int) {
            publishProgress(result)
        }
    }
    /**
     * Set in onPreExecute and cleared on every terminal path; bindHost checks it so a finished
     * task is not cancelled.
     */
    private var running: Boolean = false

    override fun doInBackground(vararg params: I): O? {
        return try {
            // start passes input, so params[0] is always that value.
            block(reporter, params[0])
        } catch (b: Throwable) {
            b.printStackTrace()
            // The error path posts its own callbacks and returns null, which onPostExecute then
            // skips, so onError runs instead of onSuccess.
            mainHandler.post {
                onError?.invoke(b)
                onComplete?.invoke()
                running = false
                resetCallbacks()
            }
            null
        }
    }

    override fun onCancelled() {
        running = false
        onCancel?.invoke()
        onComplete?.invoke()
        resetCallbacks()
    }

    override fun onPostExecute(result: O?) {
        running = false
        // A null result comes either from a caught error or from a block that returned null; in
        // both cases no callback fires here.
        if (result != null) {
            onSuccess?.invoke(result)
            onComplete?.invoke()
            resetCallbacks()
        }
    }

    override fun onPreExecute() {
        running = true
        // When execute is called from the main thread, as AsyncTask requires, posting makes
        // onStart run after start has returned.
        mainHandler.post {
            onStart?.invoke()
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        // The reporter always publishes exactly one value, so only the first element is read.
        val number = values[0]
        if (number != null) {
            onProgress?.invoke(number)
        }
    }

    fun setOnSuccess(onSuccess: (O) -> Unit): ChainedAsyncTask<I, O> {
        this.onSuccess = onSuccess
        return this
    }

    fun setOnStart(onStart: () -> Unit): ChainedAsyncTask<I, O> {
        this.onStart = onStart
        return this
    }

    fun setOnComplete(onComplete: () -> Unit): ChainedAsyncTask<I, O> {
        this.onComplete = onComplete
        return this
    }

    /**
     * Clearing the lambdas releases what they capture and keeps them from firing a second time.
     */
    private fun resetCallbacks() {
        onStart = null
        onProgress = null
        onSuccess = null
        onError = null
        onCancel = null
        onComplete = null
    }

    fun setOnError(onError: (Throwable) -> Unit): ChainedAsyncTask<I, O> {
        this.onError = onError
        return this
    }

    fun setOnCancel(onCancel: () -> Unit): ChainedAsyncTask<I, O> {
        this.onCancel = onCancel
        return this
    }

    /**
     * AsyncTask permits execute only once per instance, so start can be called at most once.
     */
    fun start(): ChainedAsyncTask<I, O> {
        execute(input)
        return this
    }

    /**
     * cancel(true) interrupts the worker thread, and the outcome then goes through onCancelled
     * instead of onPostExecute.
     */
    fun bindHost(host: Host): ChainedAsyncTask<I, O> {
        host.lifecycleRegistry.addObserver(object : LifecycleObserver {
            override fun onCreate() {
            }

            override fun onStart() {
            }

            override fun onResume() {
            }

            override fun onPause() {
            }

            override fun onStop() {
            }

            override fun onDestroy() {
                if (running) {
                    cancel(true)
                }
            }
        })
        return this
    }
}
