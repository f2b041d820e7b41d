/*
 * Lets tests register an event handler with ExtFinEventHelper from within the plugins package.
 */
package com.syvonix.mop.plugins

import com.syvonix.lib.applet.sdk.event.handler.ExtFinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper

/** Plays a mop plugin: the SDK takes event handlers only from this package. */
object TestPlugin {
    fun register(handler: ExtFinEventHandler) = ExtFinEventHelper.registerEventHandler(handler)
}
