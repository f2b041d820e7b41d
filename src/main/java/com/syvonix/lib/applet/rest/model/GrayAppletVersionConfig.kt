/*
 * Holds one gray setting. The value is typed Any, so it can carry any JSON value type.
 */
package com.syvonix.lib.applet.rest.model

data class GrayAppletVersionConfig(var key: String, var value: Any)
