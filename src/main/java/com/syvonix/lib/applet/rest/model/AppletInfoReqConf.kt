/*
 * Single key/value entry that is serialized into AppletInfoReq's signed confList.
 */
package com.syvonix.lib.applet.rest.model

data class AppletInfoReqConf(
    val key: String,
    val value: Any
)
