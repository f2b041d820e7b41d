package com.syvonix.lib.applet.sdk.model

/**
 * One page of bound applets, and how many there are in all.
 */
data class FetchBindAppletResponse(val list: List<AppletInfo>?, val total: Int)
