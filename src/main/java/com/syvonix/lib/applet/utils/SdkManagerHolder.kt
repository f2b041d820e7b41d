package com.syvonix.lib.applet.utils

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager

class SdkManagerHolder {
    companion object {
        private val sdkManagerLazy = lazy { FinClipSDKCoreManager.Builder().build() }
        private val finClipSDKCoreManager by sdkManagerLazy
        fun getSdkManager(): FinClipSDKCoreManager {
            return finClipSDKCoreManager
        }
    }
}
