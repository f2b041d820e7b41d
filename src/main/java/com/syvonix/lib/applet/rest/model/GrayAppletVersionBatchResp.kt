/*
 * Holds the batch gray response. succDataList is nullable, so callers must handle it being absent.
 */
package com.syvonix.lib.applet.rest.model

data class GrayAppletVersionBatchResp(val succDataList: List<FinStoreApp>?)
