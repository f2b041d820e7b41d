/*
 * Stand-in: the DevTools protocol's Debugger methods that the debugger engine handles itself.
 */
package com.syvonix.lib.applet.script.inspector

object DebuggerMethods {
    const val scriptSourceMethod = "Debugger.getScriptSource"
    const val setBreakpointMethod = "Debugger.setBreakpointByUrl"
    const val removeBreakpointMethod = "Debugger.removeBreakpoint"
    const val resumeMethod = "Debugger.resume"
}
