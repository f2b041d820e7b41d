package com.syvonix.lib.applet.sdk.api

/** A handler that the host sets in the applet process (type only). */
interface IAppletProcessHandler
