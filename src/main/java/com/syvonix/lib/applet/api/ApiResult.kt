/*
 * Pairs a string payload with a success flag for one API call.
 */
package com.syvonix.lib.applet.api

class ApiResult(
        val data: String,
        val success: Boolean
) {

    companion object
}
