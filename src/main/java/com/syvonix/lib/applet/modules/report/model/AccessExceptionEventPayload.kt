package com.syvonix.lib.applet.modules.report.model

/**
 * The payload that toEvent reads back for a stored "access_exception" event.
 */
class AccessExceptionEventPayload : EventPayload()
