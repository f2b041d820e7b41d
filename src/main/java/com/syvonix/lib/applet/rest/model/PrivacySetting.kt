/*
 * Holds an applet's privacy settings, including custom permissions, and resolves which description
 * to show for a permission type.
 */
package com.syvonix.lib.applet.rest.model

import android.content.Context

data class PrivacySetting(
    val appId: String,
    val userMessageType: UserMessageType?,
    val sdkMessage: List<SdkMessage>,
    val contactInfo: ContactInfo,
    val fixedStorageTime: Long,
    val isShortestTime: Boolean,
    val additionalDocName: String,
    val additionalDocNetDiskId: String,
    val isFirstSave : Boolean,
    val effectiveTime: Long,
    val updateTime: Long,
    val customDocName: String,
    val customDocUrl: String,
    val appName: String?,
    val organName: String?,
    //自定义权限及描述
    val privacyPermission: List<PrivacyPermission>?

) {

    /**
     * A non-empty description from the matching custom permission wins; otherwise
     * userMessageType's description for the type is used, or null without one.
     */
    fun getPrivacyPermissionShowDesc(context: Context, type: String): String? {
        return getPrivacyPermission(type)?.getPrivacyPermissionShowDesc(context)
            ?.takeIf { it.isNotEmpty() } ?: userMessageType?.getPermissionDesc(type)
    }

    fun getPrivacyPermission(type: String): PrivacyPermission? {
        // First match by permissionId wins; a null list or no match gives null.
        privacyPermission?.forEach {
            if (it.permissionId == type) {
                return it
            }
        }
        return null
    }

}
