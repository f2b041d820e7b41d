/*
 * Parcelable tree of callout cover parameters keyed by a marker id, where each node can hold child
 * nodes of the same type. The constructor must read fields in the order writeToParcel writes them:
 * marker id, cover data, then children.
 */
package com.syvonix.lib.applet.sdk.map.model

import android.os.Parcel
import android.os.Parcelable
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

data class CustomCalloutCoverParams(
    var markerId: Long? = null,
    val data: CoverParams? = null,
    val child: List<CustomCalloutCoverParams>? = null
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readParcelable(CoverParams::class.java.classLoader),
        parcel.createTypedArrayList(CREATOR)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(markerId)
        parcel.writeParcelable(data, flags)
        parcel.writeTypedList(child)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CustomCalloutCoverParams> {
        override fun createFromParcel(parcel: Parcel): CustomCalloutCoverParams {
            return CustomCalloutCoverParams(parcel)
        }

        override fun newArray(size: Int): Array<CustomCalloutCoverParams?> {
            return arrayOfNulls(size)
        }
    }
}
