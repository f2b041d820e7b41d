package com.syvonix.lib.applet.sdk.api

/** A host handler that the config carries (type only). */
interface IShareAppletHandler
