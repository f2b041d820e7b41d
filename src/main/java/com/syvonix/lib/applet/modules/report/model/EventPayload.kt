package com.syvonix.lib.applet.modules.report.model

/**
 * The base of every event's payload. Events whose payload has no fields of its own carry and read
 * back this class itself.
 */
open class EventPayload
