/*
 * Models one applet permission scope: its grant status, plus the localized name, short description
 * and detailed description for its scope string. Reads of status go through a getter that lets a
 * nullable enable flag override the stored value. Background location is exempt from that
 * override. Writing status clears the flag. Detail text comes from a PrivacySetting keyed by a
 * per-scope permission id, with a local string resource fallback for the built-in scopes.
 * Parceling keeps only the scope and the status name. Companion helpers build beans for the known
 * scopes and merge foreground and background location beans into one combined status.
 */
package com.syvonix.lib.applet.modules.applet_scope.bean

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.isFalse
import com.syvonix.lib.applet.rest.model.PrivacySetting

/**
 * 权限（包括小程序使用授权和系统授权）相关 model
 */
class AppletScopeBean(val scope: String, status: AppletScopeBean.Status = AppletScopeBean.Status.UNSET) : Parcelable {
    /**
     * Declaration order matters: isAtLeastAllowWhenUsing compares by ordinal, so ALLOW_WHEN_USING
     * and ALLOW pass while UNSET and DISALLOW fail.
     */
    enum class Status {
        UNSET,
        DISALLOW,
        ALLOW_WHEN_USING,
        ALLOW;

        fun isAllow(): Boolean = this == ALLOW

        fun isAllowWhenUsing(): Boolean = this == ALLOW_WHEN_USING

        fun isAtLeastAllowWhenUsing(): Boolean = this >= ALLOW_WHEN_USING

        fun isDisallow(): Boolean = this == DISALLOW
    }

    /**
     * Tri-state override read by the status getter. Null means no override, true reports ALLOW and
     * false reports DISALLOW, whatever the stored field holds.
     */
    private var enable: Boolean? = null

    var status = status
        get() {
            // 定位后台权限单独设置
            if (!isLocationBackgroundScope()) {
                // Background location keeps its own stored status, so the enable override is
                // ignored for that scope.
                when {
                    enable == true -> return Status.ALLOW
                    enable.isFalse() -> return Status.DISALLOW
                }
            }
            // Without an override this is the last value set, or the constructor value, which
            // defaults to UNSET.
            return field
        }
        set(value) {
            // UNSET can only come from the constructor; once any status has been set, it cannot be
            // reset to UNSET through this setter.
            if (value == Status.UNSET) {
                throw IllegalArgumentException("status should not be Status.UNSET")
            }
            // Only the background location scope may be partially granted; for example, setting
            // ALLOW_WHEN_USING on scope.camera throws here.
            if (value == Status.ALLOW_WHEN_USING && !isLocationBackgroundScope()) {
                throw IllegalArgumentException("Status.ALLOW_WHEN_USING only can set to scope.userLocationBackground")
            }
            // Clears any override so the next read returns the value just stored rather than a
            // stale ALLOW or DISALLOW.
            this.enable = null
            field = value
        }

    /**
     * Texts for scopes outside the built-in list; each getter falls back to one of these when the
     * scope matches no built-in case.
     */
    private var customName: String? = null
    private var customDesc: String? = null
    internal var customDetail: String? = null

    /**
     * Maps title to the short description and desc to the detail text; status stays UNSET.
     */
    constructor(scope: String, scopeName: String, title: String, desc: String) : this(scope) {
        customName = scopeName
        customDesc = title
        customDetail = desc
    }

    fun isLocationBackgroundScope(): Boolean {
        return scope == SCOPE_USER_LOCATION_BACKGROUND
    }

    fun isLocationScope(): Boolean {
        return scope == SCOPE_USER_LOCATION
    }

    fun isAllow() = status.isAllow()

    fun isAllowWhenUsing() = status.isAllowWhenUsing()

    fun isDisallow() = status.isDisallow()

    /**
     * Both location scopes share one name string. Unknown scopes return customName, which is null
     * unless the four-argument constructor was used.
     */
    fun getScopeName(context: Context): String? {
        return when (scope) {
            SCOPE_BLUETOOTH -> context.getString(R.string.fin_applet_scope_bluetooth)
            SCOPE_PHONE_NUMBER -> context.getString(R.string.fin_applet_scope_phone)
            SCOPE_USER_LOCATION -> context.getString(R.string.fin_applet_scope_location)
            SCOPE_CAMERA -> context.getString(R.string.fin_applet_scope_camera)
            SCOPE_RECORD -> context.getString(R.string.fin_applet_scope_microphone)
            SCOPE_USER_LOCATION_BACKGROUND -> context.getString(R.string.fin_applet_scope_location)
            SCOPE_USERINFO -> context.getString(R.string.fin_applet_scope_userinfo)
            SCOPE_ADD_CALENDAR -> context.getString(R.string.fin_applet_scope_add_calendar)
            SCOPE_WRITE_PHOTOS_ALBUM -> context.getString(R.string.fin_applet_scope_album)
            SCOPE_CONTACT -> context.getString(R.string.fin_applet_scope_contact)
            else -> customName
        }
    }

    /**
     * 概述
     */
    fun getDesc(context: Context): String? {
        // Same scope-to-resource pattern as getScopeName, falling back to customDesc for unknown
        // scopes.
        return when (scope) {
            SCOPE_BLUETOOTH -> context.getString(R.string.fin_applet_permission_tip_bluetooth)
            SCOPE_PHONE_NUMBER -> context.getString(R.string.fin_applet_permission_tip_phone_number)
            SCOPE_USER_LOCATION -> context.getString(R.string.fin_applet_permission_tip_location)
            SCOPE_CAMERA -> context.getString(R.string.fin_applet_permission_tip_camera)
            SCOPE_RECORD -> context.getString(R.string.fin_applet_permission_tip_record)
            SCOPE_USER_LOCATION_BACKGROUND -> context.getString(R.string.fin_applet_permission_tip_location)
            SCOPE_USERINFO -> context.getString(R.string.fin_applet_permission_tip_user_info)
            SCOPE_ADD_CALENDAR -> context.getString(R.string.fin_applet_permission_tip_add_calendar)
            SCOPE_WRITE_PHOTOS_ALBUM -> context.getString(R.string.fin_applet_permission_tip_storage_write)
            SCOPE_CONTACT -> context.getString(R.string.fin_applet_permission_tip_contact)
            else -> customDesc
        }
    }

    /**
     * 明细
     * @param useLocalDesc 描述为空时使用本地desc
     */
    fun getDetailDesc(
        context: Context,
        privacySetting: PrivacySetting?,
        useLocalDesc: Boolean
    ): String? {
        // The ids passed here match scopeToPermissionId. Phone number and user info share userMes,
        // and both location scopes share locationMes. A null privacySetting yields null for every
        // built-in scope.
        val detailDesc = when (scope) {
            SCOPE_BLUETOOTH -> privacySetting?.getPrivacyPermissionShowDesc(context, "bluetooth")
            SCOPE_PHONE_NUMBER -> privacySetting?.getPrivacyPermissionShowDesc(context, "userMes")
            SCOPE_USER_LOCATION -> privacySetting?.getPrivacyPermissionShowDesc(
                context,
                "locationMes"
            )
            SCOPE_CAMERA -> privacySetting?.getPrivacyPermissionShowDesc(context, "camera")
            SCOPE_RECORD -> privacySetting?.getPrivacyPermissionShowDesc(context, "microphone")
            SCOPE_USER_LOCATION_BACKGROUND -> privacySetting?.getPrivacyPermissionShowDesc(
                context,
                "locationMes"
            )
            SCOPE_USERINFO -> privacySetting?.getPrivacyPermissionShowDesc(context, "userMes")
            SCOPE_ADD_CALENDAR -> privacySetting?.getPrivacyPermissionShowDesc(context, "calendar")
            SCOPE_WRITE_PHOTOS_ALBUM -> privacySetting?.getPrivacyPermissionShowDesc(
                context,
                "photoAlbum"
            )
            SCOPE_CONTACT -> privacySetting?.getPrivacyPermissionShowDesc(
                context,
                "addressBook"
            )
            else -> customDetail
        }
        // Local text is used only when requested, when the fetched text is null or empty, and when
        // the scope is built-in. For example, camera with no privacy setting and useLocalDesc true
        // returns the local camera string. A custom scope returns customDetail unchanged, even if
        // it is empty.
        return if (useLocalDesc && detailDesc.isNullOrEmpty() && scope in INTERNAL_SCOPE_LIST) {
            getLocalDetailDesc(context)
        } else {
            detailDesc
        }
    }

    /**
     * Called only for scopes in INTERNAL_SCOPE_LIST, which holds the same ten scopes handled
     * below, so the empty-string branch is not reached from getDetailDesc.
     */
    private fun getLocalDetailDesc(context: Context): String {
        return when (scope) {
            SCOPE_BLUETOOTH -> context.getString(R.string.fat_bluetooth_usage_description)
            SCOPE_PHONE_NUMBER -> context.getString(R.string.fat_phonenumber_usage_description)
            SCOPE_USER_LOCATION -> context.getString(R.string.fat_location_usage_description)
            SCOPE_CAMERA -> context.getString(R.string.fat_camera_usage_description)
            SCOPE_RECORD -> context.getString(R.string.fat_microphone_usage_description)
            SCOPE_USER_LOCATION_BACKGROUND -> context.getString(R.string.fat_backgroundlocation_usage_description)
            SCOPE_USERINFO -> context.getString(R.string.fat_userprofile_usage_description)
            SCOPE_ADD_CALENDAR -> context.getString(R.string.fat_calendar_usage_description)
            SCOPE_WRITE_PHOTOS_ALBUM -> context.getString(R.string.fat_photolibrary_usage_description)
            SCOPE_CONTACT -> context.getString(R.string.fat_addressbook_usage_description)
            else -> ""
        }
    }

    /**
     * The order (scope, then status name) must match the reads in Creator. The name comes from the
     * getter, so an active enable override is written as the plain status.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(scope)
            writeString(status.name)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<AppletScopeBean> {
        override fun createFromParcel(parcel: Parcel): AppletScopeBean {
            // valueOf throws IllegalArgumentException for a name that is not a Status constant.
            // The status goes through the constructor rather than the setter, so UNSET round-trips
            // without tripping the setter checks.
            return AppletScopeBean(parcel.readString(), Status.valueOf(parcel.readString()))
        }

        override fun newArray(size: Int): Array<AppletScopeBean?> {
            return arrayOfNulls(size)
        }

    }

    companion object {

        const val SCOPE_BLUETOOTH = "scope.bluetooth"
        const val SCOPE_PHONE_NUMBER = "scope.getPhoneNumber"
        const val SCOPE_USER_LOCATION = "scope.userLocation"
        const val SCOPE_CAMERA = "scope.camera" // 摄像头
        const val SCOPE_RECORD = "scope.record" // 麦克风
        const val SCOPE_USER_LOCATION_BACKGROUND = "scope.userLocationBackground"
        const val SCOPE_USERINFO = "scope.userInfo"
        const val SCOPE_ADD_CALENDAR = "scope.addPhoneCalendar"
        const val SCOPE_WRITE_PHOTOS_ALBUM = "scope.writePhotosAlbum"
        const val SCOPE_CONTACT = "scope.addPhoneContact"

        /**
         * 由内部维护的权限fat可能会配置相关弹框的desc
         */
        @JvmStatic
        val INTERNAL_SCOPE_LIST = listOf(
            SCOPE_USERINFO,
            SCOPE_USER_LOCATION,
            SCOPE_USER_LOCATION_BACKGROUND,
            SCOPE_RECORD,
            SCOPE_WRITE_PHOTOS_ALBUM,
            SCOPE_CAMERA,
            SCOPE_BLUETOOTH,
            SCOPE_CONTACT,
            SCOPE_PHONE_NUMBER,
            SCOPE_ADD_CALENDAR
        )

        /**
         * JvmField exposes CREATOR as a static field, which the Android Parcelable machinery looks
         * up by name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<AppletScopeBean> = Creator()

        /**
         * Returns a fresh UNSET bean for the ten built-in scopes and null for any other string, so
         * callers cannot build beans for custom scopes through this path.
         */
        @JvmStatic
        fun getBean(scope: String): AppletScopeBean? {
            return when (scope) {
                SCOPE_BLUETOOTH,
                SCOPE_PHONE_NUMBER,
                SCOPE_USER_LOCATION,
                SCOPE_CAMERA,
                SCOPE_RECORD,
                SCOPE_USER_LOCATION_BACKGROUND,
                SCOPE_USERINFO,
                SCOPE_ADD_CALENDAR,
                SCOPE_WRITE_PHOTOS_ALBUM,
                SCOPE_CONTACT -> {
                    AppletScopeBean(scope)
                }
                else -> null
            }
        }

        /**
         * scope对应的权限id
         */
        @JvmStatic
        fun scopeToPermissionId(scope: String): String {
            // Scopes outside the built-in set map to the literal UNKNOWN rather than null.
            return when (scope) {
                SCOPE_BLUETOOTH -> "bluetooth"
                SCOPE_PHONE_NUMBER -> "userMes"
                SCOPE_USER_LOCATION -> "locationMes"
                SCOPE_CAMERA -> "camera"
                SCOPE_RECORD -> "microphone"
                SCOPE_USER_LOCATION_BACKGROUND -> "locationMes"
                SCOPE_USERINFO -> "userMes"
                SCOPE_ADD_CALENDAR -> "calendar"
                SCOPE_WRITE_PHOTOS_ALBUM -> "photoAlbum"
                SCOPE_CONTACT -> "addressBook"
                else -> "UNKNOWN"
            }
        }

        /**
         * Merges the two location beans into one status. Nothing present gives DISALLOW.
         * Foreground only: ALLOW becomes ALLOW_WHEN_USING, and any other status passes through,
         * possibly UNSET. Background only: its status passes through.
         */
        fun combineLocationScopeStatus(locationScopeBean: AppletScopeBean?, locationBackgroundScopeBean: AppletScopeBean?): Status {
            return when {
                locationScopeBean == null && locationBackgroundScopeBean == null -> AppletScopeBean.Status.DISALLOW
                locationScopeBean != null && locationBackgroundScopeBean == null -> {
                    if (locationScopeBean.isAllow()) {
                        AppletScopeBean.Status.ALLOW_WHEN_USING
                    } else {
                        locationScopeBean.status
                    }
                }
                locationScopeBean == null && locationBackgroundScopeBean != null -> {
                    locationBackgroundScopeBean.status
                }
                // With both present, a background grant of ALLOW or ALLOW_WHEN_USING wins.
                // Otherwise a foreground ALLOW gives ALLOW_WHEN_USING; for example, foreground
                // ALLOW with background DISALLOW gives ALLOW_WHEN_USING, and foreground UNSET
                // gives DISALLOW.
                locationScopeBean != null && locationBackgroundScopeBean != null -> {
                    if (locationBackgroundScopeBean.isAllow() || locationBackgroundScopeBean.isAllowWhenUsing()) {
                        locationBackgroundScopeBean.status
                    } else {
                        if (locationScopeBean.isAllow()) {
                            AppletScopeBean.Status.ALLOW_WHEN_USING
                        } else {
                            AppletScopeBean.Status.DISALLOW
                        }
                    }
                }
                else -> throw NullPointerException()
            }
        }

        /**
         * Picks the foreground and background location beans out of a mixed list. If a scope
         * appears twice, the later bean wins; an empty list or one with no location scopes yields
         * DISALLOW.
         */
        fun getCombineLocationScopeStatus(scopeList: List<AppletScopeBean>): Status {
            var locationScopeBean: AppletScopeBean? = null
            var locationBackgroundScopeBean: AppletScopeBean? = null
            scopeList.forEach {
                if (it.isLocationScope()) {
                    locationScopeBean = it
                } else if (it.isLocationBackgroundScope()) {
                    locationBackgroundScopeBean = it
                }
            }
            return combineLocationScopeStatus(locationScopeBean, locationBackgroundScopeBean)
        }
    }
}
