/*
 * Paged request for favorite applets, which defaults to page 1 with 20 entries.
 */
package com.syvonix.lib.applet.sdk.model

data class FavoriteAppletListRequest(
    var apiServer: String,
    val pageNo: Int = 1,
    val pageSize: Int = 20
)
