package com.syvonix.lib.applet.sdk.model

/**
 * Asks a store for the applets bound to this app; by default page 1 with 20 entries.
 */
data class FetchBindAppletRequest(
    var apiServer: String,
    val pageNo: Int = 1,
    val pageSize: Int = 20
)
