/*
 * Describes one performance measurement as a Parcelable set of nullable fields, tagged by an entry
 * type and a name taken from the EntryType and EntryName constants. Objects come from either
 * secondary constructor or from the empty constructor followed by field assignment. writeToParcel
 * emits a marker int and then each field, and Creator reads them back in that same order, so the
 * two lists must change together.
 */
package com.syvonix.lib.applet.sdk.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The empty primary constructor leaves every field null, and Creator relies on it before filling
 * fields from the parcel.
 */
class Performance() : Parcelable {
    /**
     * String values meant for entryType; nothing checks them when a value is assigned.
     */
    object EntryType {
        const val render = "render"
        const val script = "script"
        const val navigation = "navigation"
        const val resource = "resource"
        const val inner = "inner"
        const val loadPackage = "loadPackage"
    }

    /**
     * String values meant for name; as with EntryType, nothing enforces their use.
     */
    object EntryName {
        const val appLaunch = "appLaunch"
        const val frameworkRenderLoad = "frameworkRenderLoad"
        const val frameworkLoad = "frameworkLoad"
        const val evaluateScript = "evaluateScript"
        const val unzipFramework = "unzipFramework"
        const val downloadFramework = "downloadFramework"
        const val downloadPackage = "downloadPackage"
        const val unzipApp = "unzipApp"
        const val frameworkInfo = "frameworkInfo"
        const val appInfo = "appInfo"
        const val processLaunch = "processLaunch"
        const val viewRender = "viewRender"
        const val route = "route"
        const val firstRender = "firstRender"
        const val firstPaint = "firstPaint"
        const val serviceLoad = "serviceLoad"
    }

    /**
     * Sets only the two identifying fields. A call with exactly two arguments resolves here rather
     * than to the longer constructor, because Kotlin prefers the overload that needs no default
     * values.
     */
    constructor(entryType: String, name: String) : this() {
        this.entryType = entryType
        this.name = name
    }

    /**
     * Every argument after name defaults to null, so a caller can pass just the measured fields,
     * for example startTime and duration for a render entry.
     */
    constructor(
        entryType: String,
        name: String,
        tag: String? = null,
        startTime: Long? = null,
        duration: Long? = null,
        lazyLoadTime: Long? = null,
        path: String? = null,
        referrerPath: String? = null,
        pageId: Int? = null,
        referrerPageId: Int? = null,
        navigationStart: Long? = null,
        navigationType: String? = null,
        moduleName: String? = null,
        packageName: String? = null,
        packageSize: Long? = null
    ) : this(entryType, name) {
        // These assignments run after the primary constructor has applied the null initializers
        // below, so they are not overwritten.
        this.tag = tag
        this.startTime = startTime
        this.duration = duration
        this.lazyLoadTime = lazyLoadTime
        this.path = path
        this.referrerPath = referrerPath
        this.pageId = pageId
        this.referrerPageId = referrerPageId
        this.navigationStart = navigationStart
        this.navigationType = navigationType
        this.moduleName = moduleName
        this.packageName = packageName
        this.packageSize = packageSize
    }

    var entryType: String? = null
    var name: String? = null
    var tag: String? = null
    var startTime: Long? = null
    var duration: Long? = null
    var lazyLoadTime: Long? = null
    var path: String? = null
    var referrerPath: String? = null
    var pageId: Int? = null
    var referrerPageId: Int? = null
    var navigationStart: Long? = null
    var navigationType: String? = null
    var moduleName: String? = null
    var packageName: String? = null
    var packageSize: Long? = null

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    // A presence marker is parcelled, followed by every field in declaration order.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
        // writeValue tags each value with its type and accepts null, so the nullable fields need
        // no separate presence flags.
        parcel.writeValue(entryType)
        parcel.writeValue(name)
        parcel.writeValue(tag)
        parcel.writeValue(startTime)
        parcel.writeValue(duration)
        parcel.writeValue(lazyLoadTime)
        parcel.writeValue(path)
        parcel.writeValue(referrerPath)
        parcel.writeValue(pageId)
        parcel.writeValue(referrerPageId)
        parcel.writeValue(navigationStart)
        parcel.writeValue(navigationType)
        parcel.writeValue(moduleName)
        parcel.writeValue(packageName)
        parcel.writeValue(packageSize)
    }

    class Creator : Parcelable.Creator<Performance> {
        override fun createFromParcel(parcel: Parcel): Performance? {
            // A zero marker yields null. writeToParcel always writes 1, so reading back gives a
            // Performance whose fields are read in the order they were written.
            return if (parcel.readInt() != 0) {
                Performance().apply {
                    // Passed to each readValue call, although the String, Long and Int values read
                    // here are rebuilt without it.
                    val loader = Performance::class.java.classLoader
                    // Each cast assumes the type written at the same position. If the read order
                    // drifts from writeToParcel, for instance reading pageId's Int into startTime,
                    // the Long? cast throws ClassCastException.
                    entryType = parcel.readValue(loader) as String?
                    name = parcel.readValue(loader) as String?
                    tag = parcel.readValue(loader) as String?
                    startTime = parcel.readValue(loader) as Long?
                    duration = parcel.readValue(loader) as Long?
                    lazyLoadTime = parcel.readValue(loader) as Long?
                    path = parcel.readValue(loader) as String?
                    referrerPath = parcel.readValue(loader) as String?
                    pageId = parcel.readValue(loader) as Int?
                    referrerPageId = parcel.readValue(loader) as Int?
                    navigationStart = parcel.readValue(loader) as Long?
                    navigationType = parcel.readValue(loader) as String?
                    moduleName = parcel.readValue(loader) as String?
                    packageName = parcel.readValue(loader) as String?
                    packageSize = parcel.readValue(loader) as Long?
                }
            } else {
                null
            }
        }

        /**
         * Returns size empty slots for the caller to fill.
         */
        override fun newArray(size: Int): Array<Performance?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Performance> = Creator()
    }
}
