/*
 * Both overloads return the MD5 of parts joined with newlines.
 */
package com.syvonix.lib.applet.security.sign.event

import com.syvonix.lib.applet.utils.MD5Utils

/**
 * Signs the events passed between the SDK and the mop plugins: the MD5 of the event name, its
 * params and its callback id, view id or view ids. A null id signs the same whatever its type.
 */
object SignUtils {

    fun sign(event: String, params: String?, id: Any?): String {
        // An IntArray of view ids joins with commas, so [3, 7] becomes "3,7"; any other id uses
        // toString.
        val ids = if (id is IntArray) id.joinToString(",") else id?.toString()
        return MD5Utils.md5("$event\n${params.orEmpty()}\n${ids.orEmpty()}")
    }

    /**
     * The second argument becomes the params text, and no id is signed.
     */
    fun sign(event: String, any: Any?): String = sign(event, any?.toString(), null)
}
