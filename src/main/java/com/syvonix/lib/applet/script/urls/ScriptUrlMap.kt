/*
 * Stores URLs keyed by script id through put. The ids it reports come from a one-element list
 * fixed at construction, not from the stored entries.
 */
package com.syvonix.lib.applet.script.urls

import com.syvonix.lib.applet.script.provider.ScriptIdsProvider
import com.syvonix.lib.applet.service.j2v8.J2V8Engine

class ScriptUrlMap(j2v8Engine: J2V8Engine) : ScriptIdsProvider {

    private val urlsById = HashMap<String, String>()
    private val scriptIdList: Collection<String>

    init {
        // A single empty script id is reported
        scriptIdList = listOf("")
    }

    override val ids: Collection<String>
        get() = scriptIdList

    fun put(scriptId: String, url: String) {
        // A repeated script id replaces its earlier URL.
        urlsById[scriptId] = url
    }

}
