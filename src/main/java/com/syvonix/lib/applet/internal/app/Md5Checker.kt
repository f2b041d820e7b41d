/*
 * The config alone decides the answer: it is true exactly when the config's encryptionType equals
 * FinAppConfig.ENCRYPTION_TYPE_MD5.
 */
package com.syvonix.lib.applet.internal.app

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo

/** Whether the pages of an applet run with MD5 as the SDK's encryption type (the other is SM). */
object Md5Checker {
    @JvmStatic
    fun isMd5Open(context: Context, finAppConfig: FinAppConfig, finAppInfo: FinAppInfo?): Boolean =
        FinAppConfig.ENCRYPTION_TYPE_MD5 == finAppConfig.encryptionType
}
