package com.syvonix.lib.applet.script.provider

/**
 * Gives the ids of the scripts that a debugger can ask for.
 */
interface ScriptIdsProvider {
    val ids: Collection<String>
}
