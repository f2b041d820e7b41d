/*
 * Single key/value entry serialized by ExtDataEventInfo.extGSon into AppletInfoReq's signed
 * extList.
 */
package com.syvonix.lib.applet.rest.model

data class AppletInfoReqExt(
        val key: String,
        val value: Any
)
