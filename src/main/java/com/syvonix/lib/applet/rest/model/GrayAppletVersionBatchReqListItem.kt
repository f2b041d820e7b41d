/*
 * Pairs an appId with the gray key/value settings sent for it in a batch request.
 */
package com.syvonix.lib.applet.rest.model

data class GrayAppletVersionBatchReqListItem(val appId: String, val confList: List<GrayAppletVersionConfig>)
