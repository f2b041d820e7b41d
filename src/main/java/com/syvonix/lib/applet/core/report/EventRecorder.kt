/*
 * Every method turns its arguments into a map keyed by parameter name and passes it with a fixed
 * event name to onEvent, so subclasses decide where events go. The three record methods are final.
 * The applet statistics methods are open, so a subclass can route them elsewhere and call super
 * only as a fallback. mapOf keeps insertion order, so the fields arrive in parameter order.
 */
package com.syvonix.lib.applet.core.report

/**
 * Records the SDK's statistics events: applet opens, host-reported events and the page and
 * lifecycle statistics that applets send. Each event ends in [onEvent] with its name and fields.
 */
abstract class EventRecorder {

    /**
     * The single exit for all events. Every value comes from a non-null parameter, so no field
     * value is ever null here.
     */
    protected abstract fun onEvent(name: String, fields: Map<String, Any?>)

    /**
     * Event "open", with isGray and from passed through as raw Boolean and Int values.
     */
    fun recordOpen(appId: String, version: String, sequence: Int, isGray: Boolean, frameworkVersion: String, groupId: String, apiServer: String, timestamp: Long, from: Int) =
        onEvent("open", mapOf("appId" to appId, "version" to version, "sequence" to sequence, "isGray" to isGray, "frameworkVersion" to frameworkVersion, "groupId" to groupId, "apiServer" to apiServer, "timestamp" to timestamp, "from" to from))

    /**
     * Event "custom": the same header fields as recordOpen, with the caller's data string in place
     * of from.
     */
    fun record(appId: String, version: String, sequence: Int, isGray: Boolean, frameworkVersion: String, groupId: String, apiServer: String, timestamp: Long, data: String) =
        onEvent("custom", mapOf("appId" to appId, "version" to version, "sequence" to sequence, "isGray" to isGray, "frameworkVersion" to frameworkVersion, "groupId" to groupId, "apiServer" to apiServer, "timestamp" to timestamp, "data" to data))

    /**
     * Event "share": appVersion, appIsGray and timeStamp are stored under "version", "isGray" and
     * "timestamp", matching recordOpen's keys.
     */
    fun recordShareEvent(appId: String, appVersion: String, sequence: Int, appIsGray: Boolean, frameworkVersion: String, groupId: String, apiServer: String, timeStamp: Long) =
        onEvent("share", mapOf("appId" to appId, "version" to appVersion, "sequence" to sequence, "isGray" to appIsGray, "frameworkVersion" to frameworkVersion, "groupId" to groupId, "apiServer" to apiServer, "timestamp" to timeStamp))

    /**
     * The event name equals the method name. For example, launchDuration 1200 gives
     * "updateAppletVersioned" with nine fields, ending "launchDuration" to 1200.
     */
    open fun updateAppletVersioned(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, entriedAt: Long, launchDuration: Int) =
        onEvent("updateAppletVersioned", mapOf("appletId" to appletId, "codeId" to codeId, "sessionId" to sessionId, "isResume" to isResume, "fromId" to fromId, "source" to source, "fromPageId" to fromPageId, "entriedAt" to entriedAt, "launchDuration" to launchDuration))

    /**
     * The eight common fields only; the other update events extend this set.
     */
    open fun updateAppletBasic(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, entriedAt: Long) =
        onEvent("updateAppletBasic", mapOf("appletId" to appletId, "codeId" to codeId, "sessionId" to sessionId, "isResume" to isResume, "fromId" to fromId, "source" to source, "fromPageId" to fromPageId, "entriedAt" to entriedAt))

    /**
     * Adds pageId and pagePath between fromPageId and entriedAt.
     */
    open fun updateAppletWithDetails(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, pageId: String, pagePath: String, entriedAt: Long) =
        onEvent("updateAppletWithDetails", mapOf("appletId" to appletId, "codeId" to codeId, "sessionId" to sessionId, "isResume" to isResume, "fromId" to fromId, "source" to source, "fromPageId" to fromPageId, "pageId" to pageId, "pagePath" to pagePath, "entriedAt" to entriedAt))

    /**
     * As the details event, plus duration last as a Long.
     */
    open fun updateAppletWithDuration(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, pageId: String, pagePath: String, entriedAt: Long, duration: Long) =
        onEvent("updateAppletWithDuration", mapOf("appletId" to appletId, "codeId" to codeId, "sessionId" to sessionId, "isResume" to isResume, "fromId" to fromId, "source" to source, "fromPageId" to fromPageId, "pageId" to pageId, "pagePath" to pagePath, "entriedAt" to entriedAt, "duration" to duration))

    /**
     * appSize is a String field placed before entriedAt.
     */
    open fun updateAppletWithSize(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, appSize: String, entriedAt: Long) =
        onEvent("updateAppletWithSize", mapOf("appletId" to appletId, "codeId" to codeId, "sessionId" to sessionId, "isResume" to isResume, "fromId" to fromId, "source" to source, "fromPageId" to fromPageId, "appSize" to appSize, "entriedAt" to entriedAt))

    /**
     * The same fields as updateAppletVersioned, under the name "openAppletVersioned".
     */
    open fun openAppletVersioned(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, entriedAt: Long, launchDuration: Int) =
        onEvent("openAppletVersioned", mapOf("appletId" to appletId, "codeId" to codeId, "sessionId" to sessionId, "isResume" to isResume, "fromId" to fromId, "source" to source, "fromPageId" to fromPageId, "entriedAt" to entriedAt, "launchDuration" to launchDuration))

    /**
     * xPos and path come after entriedAt.
     */
    open fun openAppletWithRange(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, entriedAt: Long, xPos: Long, path: String) =
        onEvent("openAppletWithRange", mapOf("appletId" to appletId, "codeId" to codeId, "sessionId" to sessionId, "isResume" to isResume, "fromId" to fromId, "source" to source, "fromPageId" to fromPageId, "entriedAt" to entriedAt, "xPos" to xPos, "path" to path))

    /**
     * Twelve fields, the most of any event here.
     */
    open fun openAppletFull(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, entriedAt: Long, pageId: String, viewCount: Long, className: String, pagePath: String) =
        onEvent("openAppletFull", mapOf("appletId" to appletId, "codeId" to codeId, "sessionId" to sessionId, "isResume" to isResume, "fromId" to fromId, "source" to source, "fromPageId" to fromPageId, "entriedAt" to entriedAt, "pageId" to pageId, "viewCount" to viewCount, "className" to className, "pagePath" to pagePath))

    /**
     * The same shape as updateAppletWithSize.
     */
    open fun openAppletTimed(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, appSize: String, entriedAt: Long) =
        onEvent("openAppletTimed", mapOf("appletId" to appletId, "codeId" to codeId, "sessionId" to sessionId, "isResume" to isResume, "fromId" to fromId, "source" to source, "fromPageId" to fromPageId, "appSize" to appSize, "entriedAt" to entriedAt))

    /**
     * launchDuration is boxed as a Long here but as an Integer in openAppletVersioned, so a reader
     * of the map gets different types.
     */
    open fun openAppletWithTimeout(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, entriedAt: Long, launchDuration: Long, xPos: Long, path: String) =
        onEvent("openAppletWithTimeout", mapOf("appletId" to appletId, "codeId" to codeId, "sessionId" to sessionId, "isResume" to isResume, "fromId" to fromId, "source" to source, "fromPageId" to fromPageId, "entriedAt" to entriedAt, "launchDuration" to launchDuration, "xPos" to xPos, "path" to path))

    /**
     * The eight common fields, as in updateAppletBasic.
     */
    open fun openAppletBasic(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, entriedAt: Long) =
        onEvent("openAppletBasic", mapOf("appletId" to appletId, "codeId" to codeId, "sessionId" to sessionId, "isResume" to isResume, "fromId" to fromId, "source" to source, "fromPageId" to fromPageId, "entriedAt" to entriedAt))

    /**
     * The same fields as updateAppletWithDuration, under the open name.
     */
    open fun openAppletWithDuration(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, pageId: String, pagePath: String, entriedAt: Long, duration: Long) =
        onEvent("openAppletWithDuration", mapOf("appletId" to appletId, "codeId" to codeId, "sessionId" to sessionId, "isResume" to isResume, "fromId" to fromId, "source" to source, "fromPageId" to fromPageId, "pageId" to pageId, "pagePath" to pagePath, "entriedAt" to entriedAt, "duration" to duration))

    /**
     * className stands where pagePath is in the details update.
     */
    open fun openAppletWithDetails(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, pageId: String, className: String, entriedAt: Long) =
        onEvent("openAppletWithDetails", mapOf("appletId" to appletId, "codeId" to codeId, "sessionId" to sessionId, "isResume" to isResume, "fromId" to fromId, "source" to source, "fromPageId" to fromPageId, "pageId" to pageId, "className" to className, "entriedAt" to entriedAt))

    /**
     * eventType and eventName come before entriedAt, and pagePath comes after it.
     */
    open fun openAppletWithLabel(appletId: String, codeId: String, sessionId: Int, isResume: Boolean, fromId: String, source: String, fromPageId: String, eventType: String, eventName: String, entriedAt: Long, pagePath: String) =
        onEvent("openAppletWithLabel", mapOf("appletId" to appletId, "codeId" to codeId, "sessionId" to sessionId, "isResume" to isResume, "fromId" to fromId, "source" to source, "fromPageId" to fromPageId, "eventType" to eventType, "eventName" to eventName, "entriedAt" to entriedAt, "pagePath" to pagePath))

    /**
     * Its keys differ from the other statistics: appId, key and value replace appletId, codeId and
     * fromId.
     */
    open fun openAppletWithCustomData(appId: String, key: String, sessionId: Int, isResume: Boolean, value: String, source: String, fromPageId: String, entriedAt: Long, customData: String) =
        onEvent("openAppletWithCustomData", mapOf("appId" to appId, "key" to key, "sessionId" to sessionId, "isResume" to isResume, "value" to value, "source" to source, "fromPageId" to fromPageId, "entriedAt" to entriedAt, "customData" to customData))
}
