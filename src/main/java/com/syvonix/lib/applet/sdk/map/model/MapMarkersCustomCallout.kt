/*
 * Parcelable bundle that pairs a map id with a list of custom callout trees. Each entry is
 * parceled through the CustomCalloutCoverParams CREATOR.
 */
package com.syvonix.lib.applet.sdk.map.model

import android.os.Parcel
import android.os.Parcelable

data class MapMarkersCustomCallout(val mapId: String, val customCallout: List<CustomCalloutCoverParams>?) :
    Parcelable {
    /**
     * Reads follow the write order of writeToParcel. Because of the non-null assertion on mapId, a
     * parcel holding a null string there throws instead of building an object.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.createTypedArrayList(CustomCalloutCoverParams.CREATOR)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mapId)
        parcel.writeTypedList(customCallout)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MapMarkersCustomCallout> {
        override fun createFromParcel(parcel: Parcel): MapMarkersCustomCallout {
            return MapMarkersCustomCallout(parcel)
        }

        override fun newArray(size: Int): Array<MapMarkersCustomCallout?> {
            return arrayOfNulls(size)
        }
    }
}
