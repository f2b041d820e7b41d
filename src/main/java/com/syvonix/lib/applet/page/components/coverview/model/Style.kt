/*
 * Parcelable look of a cover view with three nullable fields. A partial style merges into the
 * current one through update. FinalStyle is the same type, used as the end state of an animation.
 */
package com.syvonix.lib.applet.page.components.coverview.model

import android.os.Parcel
import android.os.Parcelable

/** How a cover view looks: background colour, corner radius in CSS px and opacity (0..1). */
data class Style(var backgroundColor: String?, var borderRadius: Float?, var opacity: Float?) : Parcelable {
    /**
     * Order matches writeToParcel: a string read directly, then two values through float().
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.float(), parcel.float())

    /** Copies the values that [style] sets. */
    fun update(style: Style) {
        // Fields left null in style keep their current value here.
        style.backgroundColor?.let { backgroundColor = it }
        style.borderRadius?.let { borderRadius = it }
        style.opacity?.let { opacity = it }
    }

    /**
     * Colour goes as a string; the two numbers go through writeValue so their nulls survive.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(backgroundColor)
        parcel.writeValue(borderRadius)
        parcel.writeValue(opacity)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Style> {
        override fun createFromParcel(parcel: Parcel) = Style(parcel)

        override fun newArray(size: Int): Array<Style?> = arrayOfNulls(size)
    }
}

/** The style an animation ends at. */
typealias FinalStyle = Style
