/*
 * Wraps one non-null info string for a decrypt request.
 */
package com.syvonix.lib.applet.sdk.model

data class StartAppletDecryptRequest(val info: String)
