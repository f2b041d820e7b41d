/*
 * A host app implements this to insert, remove, update and re-mark custom maps. Each call returns
 * an errMsg, and insertion also returns the Fragment that shows the map. CustomMapEventHelper
 * keeps the registered implementation.
 */
package com.syvonix.lib.applet.sdk.map

import androidx.fragment.app.Fragment

interface CustomMapEventHandler {
    class InsertResult : HandleResult {
        override val errMsg: String?
        val mapFragment: Fragment?
        constructor(errMsg: String?, mapFragment: Fragment?) : super(errMsg) {
            this.errMsg = errMsg
            this.mapFragment = mapFragment
        }
    }

    open class HandleResult(open val errMsg: String?)

    fun handleInsertMap(params: String): InsertResult

    fun handleRemoveMap(mapIds: List<String>): HandleResult

    fun handleUpdateMap(params: String): HandleResult

    fun handleUpdateMapMarkers(params: String): HandleResult
}
