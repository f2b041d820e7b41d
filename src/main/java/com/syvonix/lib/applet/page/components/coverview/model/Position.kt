/*
 * Parcelable box of a cover view whose six nullable numbers patch an existing position through
 * update. It shares the float() parcel helper with Label and Style, so nulls survive a parcel
 * round trip.
 */
package com.syvonix.lib.applet.page.components.coverview.model

import android.os.Parcel
import android.os.Parcelable

/** Where a cover view stands, in CSS px; the offsets shift it from left and top. */
data class Position(
    var left: Float?,
    var top: Float?,
    var width: Float?,
    var height: Float?,
    var offsetLeft: Float?,
    var offsetTop: Float?
) : Parcelable {
    /**
     * Six reads in the same order that writeToParcel writes: left, top, width, height, offsetLeft,
     * offsetTop.
     */
    constructor(parcel: Parcel) : this(parcel.float(), parcel.float(), parcel.float(), parcel.float(), parcel.float(), parcel.float())

    /** Copies the values that [position] sets. */
    fun update(position: Position) {
        // Only non-null fields are copied; example: Position(10f, null, null, null, null, null)
        // moves left and keeps the rest.
        position.left?.let { left = it }
        position.top?.let { top = it }
        position.width?.let { width = it }
        position.height?.let { height = it }
        position.offsetLeft?.let { offsetLeft = it }
        position.offsetTop?.let { offsetTop = it }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writing through writeValue in a fixed order is what lets the constructor read them back
        // one by one.
        listOf(left, top, width, height, offsetLeft, offsetTop).forEach { parcel.writeValue(it) }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Position> {
        override fun createFromParcel(parcel: Parcel) = Position(parcel)

        override fun newArray(size: Int): Array<Position?> = arrayOfNulls(size)
    }
}

/**
 * Reads a boxed value; null or anything that is not a Float comes back as null.
 */
internal fun Parcel.float() = readValue(Float::class.java.classLoader) as? Float
