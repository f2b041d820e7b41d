/*
 * Routes signed events between hosts, registered plugin handlers and page or service bridges. Each
 * dispatch method first recomputes the signature from its own arguments and silently drops the
 * event on a mismatch. Handlers live in one shared copy-on-write list, so registration and
 * iteration may overlap across threads. Adding and removing take effect only when a frame from the
 * plugin package is on the call stack.
 */
package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.security.sign.event.SignUtils
import com.syvonix.lib.applet.sdk.event.handler.ExtFinEventHandler
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

internal object ExtFinEventDispatcher {

    /**
     * Created on first use; duplicates are allowed, and remove drops only the first equal entry.
     */
    private val extFinEventHandlers by lazy {
        CopyOnWriteArrayList<ExtFinEventHandler>()
    }

    /**
     * Scans the whole current stack and returns true if any frame's class is under
     * com.syvonix.mop.plugins.
     */
    private fun isCalledFromMopPlugin(): Boolean {
        // Any matching frame counts, so an indirect call that comes from plugin code also passes.
        Thread.currentThread().stackTrace.forEach {
            if (it.className.startsWith("com.syvonix.mop.plugins")) {
                return true
            }
        }
        return false
    }

    fun removeHandler(handler: ExtFinEventHandler) {
        // Note: 限制 ExtFinEventHandler lib 模块仅供 mop 插件模块使用
        if (!isCalledFromMopPlugin()) {
            return
        }

        extFinEventHandlers.remove(handler)
    }

    fun addHandler(handler: ExtFinEventHandler) {
        // Note: 限制 ExtFinEventHandler lib 模块仅供 mop 插件模块使用
        if (!isCalledFromMopPlugin()) {
            return
        }

        extFinEventHandlers.add(handler)
    }

    fun dispatchInvoke(
        host: Host,
        event: String,
        params: String?,
        callbackId: String?,
        eventHandler: FinEventHandler?,
        sign: String
    ) {
        if (sign != SignUtils.sign(event, params, callbackId)) {
            return
        }

        // forEach is inline, so this return ends dispatchInvoke: only the first handler registered
        // for the host's hashCode receives the event.
        extFinEventHandlers.forEach {
            if (it.hostId == host.hashCode()) {
                it.invoke(event, params, callbackId, eventHandler)
                return
            }
        }
    }
    
    fun dispatchCustomInvoke(
        host: Host,
        event: String,
        any: Any?,
        eventHandler: FinEventHandler?,
        sign: String
    ) {
        if (sign != SignUtils.sign(event, any)) {
            return
        }

        extFinEventHandlers.forEach {
            if (it.hostId == host.hashCode()) {
                it.customInvoke(event, any, eventHandler)
                return
            }
        }
    }

    fun dispatchServiceInvoke(
        host: Host,
        event: String,
        params: String?,
        callbackId: Int,
        sign: String
    ) {
        // Here the signature covers the Int callback id. On a match the event goes straight to the
        // host's service bridge without consulting any handler.
        if (sign != SignUtils.sign(event, params, callbackId)) {
            return
        }

        host.sendToServiceJSBridge(event, params, callbackId)
    }

    fun dispatchPublish(
        host: Host,
        event: String,
        params: String?,
        viewIds: IntArray?,
        sign: String,
        extra: JSONObject?
    ) {
        if (sign != SignUtils.sign(event, params, viewIds)) {
            return
        }

        // optString gives an empty string for a missing key, and a null extra gives null; both
        // fall through to the page manager branch.
        val mapId = extra?.optString("mapId")
        if(mapId.isNullOrEmpty().not()) {
            host.activity.supportFragmentManager?.findFragmentByTag(mapId)?.view?.also {
                // Walk up from the map view to the page that contains it
                var parent = it.parent?.parent
                while (parent != null) {
                    if (parent is PageCore) {
                        parent.subscribeHandler(event, params)
                        break
                    } else {
                        parent = parent.parent
                    }
                }
            }
        } else {
            host.getPageManager()?.let {
                it.subscribeHandler(event, params, viewIds)
            }
        }
    }
}
