/*
 * CoverParams holds the settings of one cover view, identified by viewId and optionally a
 * parentId. It can be rebuilt from a Parcel through CREATOR, merged with a later partial
 * CoverParams through update, and written back with writeToParcel. The secondary constructor and
 * writeToParcel must handle the fields in the same order, or every field after the first mismatch
 * is read from the wrong place.
 */
package com.syvonix.lib.applet.page.components.coverview.model

import android.os.Parcel
import android.os.Parcelable

/**
 * parentId, viewId and type are val and update never touches them. Every other field is nullable,
 * so null means "not set" and leaves the current value in place during update.
 */
data class CoverParams(
    var accessibility: Boolean?,
    var ariaLabel: String?,
    var ariaRole: String?,
    var clickable: Boolean?,
    var data: String?,
    var fixed: Boolean?,
    var gesture: Boolean?,
    var inKeyboardAccessory: Boolean?,
    var label: Label?,
    var notCoverRect: Boolean?,
    val parentId: String?,
    var position: Position?,
    var sendTo: String?,
    var style: Style?,
    var url: String?,
    val viewId: String,
    var zIndex: Int?,
    val type: String?,
    var inScrollCoverView: Boolean?
) : Parcelable {

    /**
     * Nullable Boolean and Int fields go through readValue so a written null comes back as null. A
     * null viewId string makes the !! throw NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readParcelable<Label>(Label::class.java.classLoader),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readString(),
        parcel.readParcelable<Position>(Position::class.java.classLoader),
        parcel.readString(),
        parcel.readParcelable<Style>(Style::class.java.classLoader),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    )

    /** Copies the non-null values of [coverParams]; nested label, position and style are merged in place. */
    fun update(coverParams: CoverParams) {
        coverParams.accessibility?.let { this.accessibility = it }
        coverParams.ariaLabel?.let { this.ariaLabel = it }
        coverParams.ariaRole?.let { this.ariaRole = it }
        coverParams.clickable?.let { this.clickable = it }
        coverParams.data?.let { this.data = it }
        coverParams.fixed?.let { this.fixed = it }
        coverParams.gesture?.let { this.gesture = it }
        coverParams.inKeyboardAccessory?.let { this.inKeyboardAccessory = it }
        // When this.label is null, the incoming Label instance itself is stored, not a copy, so
        // both CoverParams then refer to the same object. Position and style below follow the same
        // pattern.
        coverParams.label?.let {
            if (this.label == null) {
                this.label = it
            } else {
                label?.update(it)
            }
        }
        coverParams.notCoverRect?.let { this.notCoverRect = it }
        coverParams.position?.let {
            if (this.position == null) {
                this.position = it
            } else {
                position?.update(it)
            }
        }
        coverParams.sendTo?.let { this.sendTo = it }
        coverParams.style?.let {
            if (this.style == null) {
                this.style = it
            } else {
                style?.update(it)
            }
        }
        coverParams.url?.let { this.url = it }
        coverParams.zIndex?.let { this.zIndex = it }
        coverParams.inScrollCoverView?.let { this.inScrollCoverView = it }
    }

    /**
     * writeValue keeps the nullability of the boxed Boolean and Int fields, and writeParcelable
     * also accepts null label, position and style, matching the reads in the constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(accessibility)
        parcel.writeString(ariaLabel)
        parcel.writeString(ariaRole)
        parcel.writeValue(clickable)
        parcel.writeString(data)
        parcel.writeValue(fixed)
        parcel.writeValue(gesture)
        parcel.writeValue(inKeyboardAccessory)
        parcel.writeParcelable(label, flags)
        parcel.writeValue(notCoverRect)
        parcel.writeString(parentId)
        parcel.writeParcelable(position, flags)
        parcel.writeString(sendTo)
        parcel.writeParcelable(style, flags)
        parcel.writeString(url)
        parcel.writeString(viewId)
        parcel.writeValue(zIndex)
        parcel.writeString(type)
        parcel.writeValue(inScrollCoverView)
    }

    /**
     * Returns 0 because none of the written fields are file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so the Parcelable framework finds the static CREATOR field it
     * needs to unparcel this class.
     */
    companion object CREATOR : Parcelable.Creator<CoverParams> {
        override fun createFromParcel(parcel: Parcel): CoverParams {
            return CoverParams(parcel)
        }

        /**
         * Returns an all-null array for the framework to fill.
         */
        override fun newArray(size: Int): Array<CoverParams?> {
            return arrayOfNulls(size)
        }
    }
}
