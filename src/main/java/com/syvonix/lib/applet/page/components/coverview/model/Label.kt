/*
 * Parcelable text part of a cover view whose fields may each be null. The update method merges a
 * partial label into this one. The parcel keeps each null, so a partial update survives being
 * passed between components.
 */
package com.syvonix.lib.applet.page.components.coverview.model

import android.os.Parcel
import android.os.Parcelable

/** The text of a cover view: its content, colour and font size in CSS px. */
data class Label(var content: String?, var color: String?, var fontSize: Float?) : Parcelable {
    /**
     * Reads in the write order: two strings, then a value that float() turns back into a Float or
     * null.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.float())

    /** Copies the values that [label] sets. */
    fun update(label: Label) {
        // Example: updating with Label(null, "#fff", null) changes only color.
        label.content?.let { content = it }
        label.color?.let { color = it }
        label.fontSize?.let { fontSize = it }
    }

    /**
     * writeValue keeps a null fontSize null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(content)
        parcel.writeString(color)
        parcel.writeValue(fontSize)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Label> {
        override fun createFromParcel(parcel: Parcel) = Label(parcel)

        override fun newArray(size: Int): Array<Label?> = arrayOfNulls(size)
    }
}
