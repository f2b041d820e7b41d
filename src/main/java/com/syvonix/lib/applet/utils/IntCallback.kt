/*
 * Callback that delivers one Int result.
 */
package com.syvonix.lib.applet.utils

interface IntCallback {
    fun onResult(value: Int)
}
