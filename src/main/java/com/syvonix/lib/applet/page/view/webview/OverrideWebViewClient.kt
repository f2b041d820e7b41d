package com.syvonix.lib.applet.page.view.webview

import com.syvonix.lib.applet.main.host.Host

/**
 * The client a page WebView needs to answer its resource requests from local files.
 */
class OverrideWebViewClient(host: Host, listener: WebViewListener?) : AppWebViewClient(host, listener)

/**
 * A client for pages outside the applet: no referer handling.
 */
class ExternalWebViewClient(host: Host, listener: WebViewListener?) : AppWebViewClient(host, listener)
