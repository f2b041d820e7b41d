/*
 * Pairs a name with a function that calls the AIDL server.
 */
package com.syvonix.lib.applet.ipc

internal data class AidlServerApi(
    val name: String,
    val api: (IFinAppAidlServer) -> Any
)
