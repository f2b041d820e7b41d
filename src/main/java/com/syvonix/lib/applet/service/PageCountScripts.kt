/*
 * Generates the JavaScript that limits a page's history and feeds the applet's context to its JS.
 * For the V8 service runtime it defines globals, with buildConfig supplying the page count config.
 * For a page it writes a config object and a history.pushState wrapper into the HTML head. A limit
 * of 0 or less leaves pushState untouched, and a history already marked with __pageCountLimit is
 * not wrapped twice.
 */
package com.syvonix.lib.applet.service

import android.app.Activity
import android.content.Context
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.core.config.FinAppContext
import com.syvonix.lib.applet.modules.common.gSon
import org.json.JSONObject

/**
 * Scripts that hold a page's history to the config's page count limit (0 or less: no limit), and
 * the globals that tell the service's JS its applet, start, config, menu buttons and limit.
 */
object PageCountScripts {

    /** The service's page stack limit: the config's count, past which a navigation replaces the top page. */
    fun buildConfig(appService: AppService): JSONObject =
        JSONObject().put("limit", appService.finAppConfig.pageCountLimit).put("replaceOverLimit", true)

    /** Defines window and the service's globals in [v8] before any other script runs. */
    fun inject(
        activity: Activity, v8: V8, pageCountLimit: Int, appContext: FinAppContext, startParams: FinAppInfo.StartParams?,
        appConfig: AppConfig, buttons: JSONObject?, config: JSONObject
    ) {
        // Each value is embedded as a JS literal: a null startParams becomes {} and null buttons
        // become null. window is set to the global object first, so later scripts can use it.
        v8.executeScript(
            "var window = this;" +
                "var __appContext = ${appContext.json.put("pageCountLimit", pageCountLimit)};" +
                "var __startParams = ${startParams?.let { gSon.toJson(it) } ?: "{}"};" +
                "var __appConfig = ${JSONObject().put("appId", appConfig.appId).put("darkMode", appConfig.darkMode)};" +
                "var __menuButtonInfo = ${buttons ?: "null"};" +
                "var __pageCountConfig = $config;"
        )
    }

    /**
     * Caps history.pushState at [limit] entries: past it, a push replaces the current entry when
     * [replaceOverLimit] is true, else it is dropped.
     */
    fun getScript(replaceOverLimit: Boolean, limit: Int): String = """
        (function() {
            var limit = $limit, push = history.pushState;
            if (limit <= 0 || history.__pageCountLimit) return;
            history.__pageCountLimit = limit;
            history.pushState = function() {
                if (history.length < limit) return push.apply(history, arguments);
                if ($replaceOverLimit) return history.replaceState.apply(history, arguments);
            };
        })();
    """.trimIndent()

    /**
     * Puts a page's start script at the top of its HTML head: as window.__appletConfig, the page's
     * JS bridge name, whether native live components and MD5 are on, the applet's id and info and
     * its start params; then the page count limit, whose pushes over the limit are dropped.
     */
    @JvmStatic
    fun inject(
        context: Context, html: String, useNativeLiveComponent: Boolean, bridgeName: String?,
        pageCountLimit: Int, isMd5Open: Boolean, startInfo: FinAppInfo.StartParams?, appConfig: AppConfig,
        appInfo: JSONObject?, startParams: JSONObject?
    ): String {
        // Explicit startParams win; otherwise the start info is converted through Gson to JSON.
        val config = JSONObject().put("bridgeName", bridgeName)
            .put("useNativeLiveComponent", useNativeLiveComponent).put("md5", isMd5Open)
            .put("appId", appConfig.appId).put("appInfo", appInfo)
            .put("startParams", startParams ?: startInfo?.let { JSONObject(gSon.toJson(it)) })
        // Passes false, so in pages a push over the limit is dropped, not replaced. With limit 5,
        // pushes go through while history.length is 4 or less.
        val script = "<script>window.__appletConfig = $config;\n${getScript(false, pageCountLimit)}</script>"
        // For "<html><head><title>" head is 6, and the script goes in at index 12, right after
        // "<head>". HTML without the exact "<head>" tag, such as one with attributes, gets the
        // script prepended.
        val head = html.indexOf("<head>")
        return if (head < 0) script + html else html.substring(0, head + 6) + script + html.substring(head + 6)
    }
}
