/*
 * Holds the settings for one view animation and flattens them into a Parcel. The Parcel
 * constructor and writeToParcel must keep the same field order.
 */
package com.syvonix.lib.applet.page.components.coverview.model

import android.os.Parcel
import android.os.Parcelable

internal data class AnimateParams(val duration: Long, val easing: String, val finalStyle: FinalStyle?, val viewId: String) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them. Either string coming back null
     * makes !! throw, while finalStyle may legitimately be null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readParcelable(FinalStyle::class.java.classLoader),
            parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(duration)
        parcel.writeString(easing)
        parcel.writeParcelable(finalStyle, flags)
        parcel.writeString(viewId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android's Parcelable machinery looks up CREATOR to rebuild instances, and newArray returns
     * an all-null array of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<AnimateParams> {
        override fun createFromParcel(parcel: Parcel): AnimateParams {
            return AnimateParams(parcel)
        }

        override fun newArray(size: Int): Array<AnimateParams?> {
            return arrayOfNulls(size)
        }
    }
}
