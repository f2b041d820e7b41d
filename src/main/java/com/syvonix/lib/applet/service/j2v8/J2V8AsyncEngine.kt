/*
 * Runs a J2V8 engine through a V8Executor, picking a game or default executor from appInfo.isGame.
 * When the executor calls setupV8, the engine is initialized with the user agent, marked ready,
 * and loads the service. Scripts submitted before that point are queued. They are replayed inside
 * the executor ahead of the first script executed after readiness. Every buffer operation just
 * wraps the parent implementation in an executor task.
 */
package com.syvonix.lib.applet.service.j2v8

import android.text.TextUtils
import android.webkit.ValueCallback

import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.service.j2v8.executor.DefaultV8Executor
import com.syvonix.lib.applet.service.j2v8.executor.GameV8Executor
import com.syvonix.lib.applet.service.j2v8.executor.V8Executor

internal class J2V8AsyncEngine(appService: AppService) : J2V8Engine(appService) {

    /**
     * Assigned only in createV8Executor, so buffer overrides and destroy throw
     * UninitializedPropertyAccessException if called before it.
     */
    private lateinit var v8Executor: V8Executor
    override fun getBridgeTag() = "J2V8AsyncEngine"

    override fun createV8Executor() {
        var userAgent = FinAppEnv.userAgent
        if (TextUtils.isEmpty(userAgent)) {
            // Create WebView early so that UserAgent can be obtained
            appService.webViewManager.createWebView(appInfo)
            userAgent = FinAppEnv.userAgent
        }
        // Shared by both executor variants. isReady flips before loadService, so executeJavaScript
        // calls made from then on go to the executor instead of the queue.
        val initV8: (V8) -> Unit = { v8 ->
            this.initialize(v8, userAgent)
            isReady = true
            loadService()
        }
        v8Executor = if (appInfo.isGame) {
            // Game mode casts activity to FinAppHomeActivity, so any other activity type throws
            // ClassCastException here.
            object : GameV8Executor(activity as FinAppHomeActivity) {
                override fun setupV8(v8: V8) {
                    initV8(v8)
                }
            }
        } else {
            object : DefaultV8Executor(activity) {
                override fun setupV8(v8: V8) {
                    initV8(v8)
                }
            }
        }
        // isReady stays false until the executor invokes setupV8.
        v8Executor.start()
    }

    override fun executeJavaScript(script: String, sourceUrl: String?, callback: ValueCallback<String>?) {
        // Blank scripts are dropped before queueing, so they neither run nor trigger a drain of
        // the queue.
        if (script.isBlank()) return
        if (isReady) {
            v8Executor.execute {
                // Run the tasks queued before the engine was ready first
                drainTasks {
                    it.run()
                }
                super.executeJavaScript(script, sourceUrl, callback)
            }
        } else {
            // The deferred call runs only when a later non-blank script arrives after readiness,
            // because only that path drains the queue.
            enqueueTask {
                super.executeJavaScript(script, sourceUrl, callback)
            }
        }
    }

    /**
     * Buffer operations are not gated on isReady; they are only moved into executor tasks.
     */
    override fun createArrayBuffer(size: Int) {
        v8Executor.execute {
            super.createArrayBuffer(size)
        }
    }

    override fun injectArrayBufferMap(target: String, map: Map<String, Any?>, encoding: String, id: String) {
        v8Executor.execute {
            super.injectArrayBufferMap(target, map, encoding, id)
        }
    }

    override fun injectArrayBufferTriple(target: String, tripleList: List<Triple<String, Any?, String>>, id: String) {
        v8Executor.execute {
            super.injectArrayBufferTriple(target, tripleList, id)
        }
    }

    override fun injectBigDataBuffer(target: String, buffer: ByteArray, page: Int, count: Int) {
        v8Executor.execute {
            super.injectBigDataBuffer(target, buffer, page, count)
        }
    }

    override fun createAudioDataBuffer(size: Int) {
        v8Executor.execute {
            super.createAudioDataBuffer(size)
        }
    }

    override fun injectAudioDataBuffer(target: String, buffer: ByteArray, isLastFrame: Boolean) {
        v8Executor.execute {
            super.injectAudioDataBuffer(target, buffer, isLastFrame)
        }
    }

    override fun releaseAudioDataBuffer() {
        v8Executor.execute {
            super.releaseAudioDataBuffer()
        }
    }

    override fun releaseArrayBuffer() {
        v8Executor.execute {
            super.releaseArrayBuffer()
        }
    }

    override fun destroy() {
        // Readiness is cleared last, so executeJavaScript calls after teardown are queued rather
        // than sent to the shut-down executor.
        super.destroy()
        v8Executor.shutdown()
        isReady = false
    }

    companion object
}
