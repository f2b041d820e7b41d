/*
 * Wraps the device UUID that goes with a private report request.
 */
package com.syvonix.lib.applet.rest.model

class PrivateReportExp(
    private val deviceUuid: String
)
