package com.syvonix.lib.applet.modules.report.model

/**
 * The payload that toEvent reads back for a stored "page_hide" event.
 */
class PageHideEventPayload : EventPayload()
