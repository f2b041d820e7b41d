package com.syvonix.lib.applet.sdk.api

/** The host's custom APIs for the applet's page (WebView) side. */
interface IExtensionWebApiManager : IExtensionApiManager
