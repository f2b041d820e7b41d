/*
 * Implementers expose the loaded script ids as a read-only collection.
 */
package com.syvonix.lib.applet.script.provider

/**
 * Gives the ids of the scripts that the JS engine has loaded.
 */
interface ScriptIdsProvider {
    val ids: Collection<String>
}
