/*
 * Pairs a possibly null list of AppletInfo results with an integer total.
 */
package com.syvonix.lib.applet.sdk.model

data class SearchAppletResponse(val list: List<AppletInfo>?, val total: Int)
