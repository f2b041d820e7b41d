/*
 * Pairs a permission id with its description; the shown description is the stored one, whatever
 * the context.
 */
package com.syvonix.lib.applet.rest.model

import android.content.Context

/**
 * An applet's own description of why it uses one permission (permissionId as in UserMessageType).
 */
data class PrivacyPermission(val permissionId: String?, val desc: String?) {

    fun getPrivacyPermissionShowDesc(context: Context): String? = desc
}
