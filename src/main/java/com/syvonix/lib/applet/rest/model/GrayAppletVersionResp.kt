/*
 * Pairs an appId with an integer version returned for it.
 */
package com.syvonix.lib.applet.rest.model

data class GrayAppletVersionResp(val appId: String, val version: Int)
