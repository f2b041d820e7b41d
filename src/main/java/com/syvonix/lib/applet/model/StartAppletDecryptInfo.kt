/*
 * Carries the fields used to start an applet, and turns its nested StartParams into a
 * FinAppInfo.StartParams only when there is a path or query to pass.
 */
package com.syvonix.lib.applet.model

import com.syvonix.lib.applet.client.FinAppInfo

data class StartAppletDecryptInfo(
    val apiServer: String?,
    var appId: String?,
    val codeId: String?,
    val sequence: Int?,
    val type: String?,
    val uuid: String?,
    @JvmField val startParams: StartParams?,
    var mopQrCodeSign: String?,
    val debugInfo: DebugInfo?,
    var isFromManager: Boolean = false
) {
    // Null when there are no start params or both path and query are blank
    fun getStartParams(): FinAppInfo.StartParams? {
        return startParams?.let { params ->
            val path = params.path
            val query = params.query
            // Either one is enough, so a blank path with the query "a=1" still yields a result
            // holding both values.
            if (!path.isNullOrBlank() || !query.isNullOrBlank()) {
                FinAppInfo.StartParams(path, query)
            } else {
                null
            }
        }
    }

}
