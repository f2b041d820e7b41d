/*
 * Sync calls always return null, so subclasses implement only invokeAsync.
 */
package com.syvonix.lib.applet.interfaces.handler

abstract class DefaultApi : ApiHandler {

    override fun invokeSync(event: String, params: String): String? = null
}
