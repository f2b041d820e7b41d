package com.syvonix.lib.applet.internal.event

/** An event about a resource that a page WebView loads, handed to AppWebViewClient.WebViewListener. */
class ResourceEvent
