/*
 * Holds an optional width and height that can be merged from another instance and sent through a
 * Parcel.
 */
package com.syvonix.lib.applet.page.components.coverview.model

import android.os.Parcel
import android.os.Parcelable

internal data class ContentSize(var width: Float?, var height: Float?) : Parcelable {
    /**
     * Copies only non-null values. For example, updating (10, null) with (null, 20) gives (10,
     * 20), so a null in the argument never clears a value already set.
     */
    fun update(contentSize: ContentSize) {
        contentSize.width?.let {
            this.width = it
        }
        contentSize.height?.let {
            this.height = it
        }
    }

    /**
     * writeValue stores a type tag with each value, so a null width or height comes back as null.
     * The as? cast yields null for any non-Float value instead of throwing.
     */
    constructor(parcel: Parcel) : this(
            parcel.readValue(Float::class.java.classLoader) as? Float,
            parcel.readValue(Float::class.java.classLoader) as? Float) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(width)
        parcel.writeValue(height)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ContentSize> {
        override fun createFromParcel(parcel: Parcel): ContentSize {
            return ContentSize(parcel)
        }

        override fun newArray(size: Int): Array<ContentSize?> {
            return arrayOfNulls(size)
        }
    }
}
