/*
 * Nullable path and query pair, read by StartAppletDecryptInfo.getStartParams.
 */
package com.syvonix.lib.applet.model

data class StartParams(
    val path: String?,
    val query: String?
)
