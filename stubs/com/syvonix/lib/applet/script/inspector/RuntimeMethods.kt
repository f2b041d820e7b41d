/*
 * Stand-in: the DevTools protocol's Runtime method that the debugger engine drops.
 */
package com.syvonix.lib.applet.script.inspector

object RuntimeMethods {
    const val ignoredMethod = "Runtime.compileScript"
}
