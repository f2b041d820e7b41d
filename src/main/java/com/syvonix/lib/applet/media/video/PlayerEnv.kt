/*
 * Parcelable holder for one image path, so it can be passed through a Parcel or Bundle, with
 * equality and hash based on that path.
 */
package com.syvonix.lib.applet.media.video

import android.os.Parcel
import android.os.Parcelable

class PlayerEnv(val imagePath: String) : Parcelable {

    /**
     * A null string read from the parcel becomes an empty path, and the read order must match
     * writeToParcel.
     */
    constructor(pc: Parcel) : this(pc.readString() ?: "")

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(imagePath)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlayerEnv) return false

        if (imagePath != other.imagePath) return false

        return true
    }

    override fun hashCode(): Int {
        return imagePath.hashCode()
    }

    override fun toString(): String {
        return "PlayerEnv(imagePath=$imagePath)"
    }


    /**
     * The companion named CREATOR is what Android uses to rebuild instances through the Parcel
     * constructor.
     */
    companion object CREATOR : Parcelable.Creator<PlayerEnv> {
        override fun createFromParcel(source: Parcel): PlayerEnv = PlayerEnv(source)

        override fun newArray(size: Int): Array<PlayerEnv?> {
            return arrayOfNulls(size)
        }
    }

}
