/*
 * Keeps a task queue per FinAppHomeActivity through ActivityHolder, tied to the lifecycle of
 * appService.host. Tasks held in pendingTasks are posted to appService with their stored delays
 * when the host resumes, and the map is then cleared. pauseQueue and flushPendingTasks are
 * synchronized on the instance, so lifecycle callbacks do not touch the map concurrently.
 * createV8Object builds objects on the engine's runtime and binds them to this queue.
 */
package com.syvonix.lib.applet.service.j2v8

import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.utils.ActivityHolder
import com.syvonix.lib.applet.v8.binding.V8Binder

class LifecycleTaskQueue private constructor(
    activity: FinAppHomeActivity,
    private val engine: J2V8Engine
) {

    companion object {
        private val instances = ActivityHolder<LifecycleTaskQueue>()

        fun getOrCreate(activity: FinAppHomeActivity, j2V8Engine: J2V8Engine): LifecycleTaskQueue {
            return instances.getOrCreate(activity) { LifecycleTaskQueue(activity, j2V8Engine) }
        }
    }

    /**
     * Keyed by task, with the value used as the postDelayed delay. A HashMap keeps one entry per
     * Runnable and does not preserve insertion order when reposting.
     */
    private val pendingTasks = HashMap<Runnable, Long>()

    private val regexBase64Image = Regex("data:\\w+/\\w+;base64,")

    private val appService: AppService get() = engine.appService

    init {
        appService.host.lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
            override fun onPause() {
                super.onPause()
                pauseQueue()
            }

            override fun onResume() {
                super.onResume()
                flushPendingTasks()
            }
        })
    }

    @Synchronized
    private fun pauseQueue() {

    }

    // 回到前台时按各自的延迟重新投递缓存的任务
    @Synchronized
    private fun flushPendingTasks() {
        if (pendingTasks.isNotEmpty()) {
            pendingTasks.entries.forEach {
                val task = it.key
                val delay = it.value
                appService.postDelayed(task, delay)
            }
            // Cleared after reposting so the same tasks are not posted again on the next resume.
            pendingTasks.clear()
        }
    }

    /**
     * Creates the object on engine.v8, and J2V8 checks the runtime's locker thread, so call this
     * from the thread that owns that runtime. The caller is responsible for releasing the returned
     * object.
     */
    fun createV8Object(): V8Object {
        return V8Object(engine.v8).also {
            V8Binder.bind(it, this)
        }
    }

}
