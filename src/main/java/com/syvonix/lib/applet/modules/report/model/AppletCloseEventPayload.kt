package com.syvonix.lib.applet.modules.report.model

/**
 * The payload that toEvent reads back for a stored "applet_close" event.
 */
class AppletCloseEventPayload : EventPayload()
