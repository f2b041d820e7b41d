/*
 * Result callback for an I/O step, whose onSuccess may itself throw IOException.
 */
package com.syvonix.lib.applet.utils

import java.io.IOException

interface IoCallback {
    @Throws(IOException::class)
    fun onSuccess()
    fun onFailure(errMsg: String?)
}
