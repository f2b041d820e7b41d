/*
 * Builds the WebView user agent by appending a provider tag and any configured custom string to
 * the stock one. The provider and product names come from the product identification once
 * FinAppEnv is initialised, and from fixed defaults before that. The custom string is read from
 * the env config in an applet process and from the client config elsewhere.
 */
package com.syvonix.lib.applet.page.view.webview

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.applyNameFunction

object UserAgentProvider {

    private val DefaultProviderNameFunction: (String) -> String = { "exampleprovider" }
    private val DefaultProductNameFunction: (String) -> String = { "FinChat" }

    /**
     * An applet process reads the env config, other processes read the client config. The result
     * is empty when neither gives a value.
     */
    private fun getCustomUserAgent(context: Context): String {
        return if (FinAppProcess.isFinAppProcess(context)) {
            FinAppEnv.finAppConfig.customWebViewUserAgent
        } else {
            FinAppClient.finAppConfig?.customWebViewUserAgent
        }.orEmpty()
    }

    fun buildUserAgent(context: Context, defaultUserAgent: String?): String {
        val ua = getCustomUserAgent(context)
        val name = if (FinAppEnv.isInit) FinAppEnv.finAppConfig.productIdentification.applyNameFunction(DefaultProviderNameFunction)
                   else "exampleprovider"
        val productName = if (FinAppEnv.isInit) FinAppEnv.finAppConfig.productIdentification.applyNameFunction(DefaultProductNameFunction)
                          else "FinChat"
        // The result is the stock agent, then " Provider/<name> (miniprogram; <product>;
        // runtimeSdkVersion/<fixed version>)", then the custom string. With no custom string it
        // ends in a space, and a null default shows as "null".
        return String.format("%s Provider/$name (miniprogram; $productName; runtimeSdkVersion/%s) %s", defaultUserAgent, "2.45.11", ua)
    }
}
