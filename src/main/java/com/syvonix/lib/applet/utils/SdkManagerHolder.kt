/*
 * Builds one FinClipSDKCoreManager lazily, with Kotlin's synchronized lazy, on first access
 * through either sdkManager or getSdkManager, and returns that instance on every later access.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager

class SdkManagerHolder {
    companion object {
        private val sdkManagerLazy = lazy { FinClipSDKCoreManager.Builder().build() }
        private val finClipSDKCoreManager by sdkManagerLazy

        @get:JvmName("sdkManager")
        val sdkManager get() = finClipSDKCoreManager

        fun getSdkManager(): FinClipSDKCoreManager {
            return finClipSDKCoreManager
        }
    }
}
