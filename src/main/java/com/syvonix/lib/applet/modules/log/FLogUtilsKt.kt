/*
 * Turns applet events into single log lines sent through FLog under the FLogCommonTag categories,
 * most of them prefixed with [appId=...] so entries for one applet can be grouped.
 */
@file:JvmName("FLogUtilsKt")

package com.syvonix.lib.applet.modules.log

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.state.AppletState
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.xlog.XLogLevel

/**
 * 任务：记录小程序状态的变化日志
 */
fun logAppletStatus(appId: String?, from: AppletState, to: AppletState) {
    FLog.i(FLogCommonTag.APPLET_STATUS, "[appId=$appId] from ${AppletState.nameOf(from)} to ${AppletState.nameOf(to)}")
}

/**
 * 任务：记录下载的网络请求日志
 */
fun logDownloadRequest(appId: String?, url: String) {
    FLog.i(FLogCommonTag.DOWNLOAD, "[appId=$appId] will download url:$url")
}

/**
 * 任务：记录下载的网络请求响应的结果
 */
fun logDownloadResponse(success: Boolean, appId: String?, url: String, fileName: String?, error: String?) {
    // Failures are written at warning level instead of info; a null fileName or error prints as
    // the text null.
    if (success) {
        FLog.i(FLogCommonTag.DOWNLOAD, "[appId=$appId] download success url:$url fileName:$fileName")
    } else {
        FLog.w(FLogCommonTag.DOWNLOAD, "[appId=$appId] download fail url:$url fileName:$fileName error:$error")
    }
}

/**
 * 任务：记录 FinApp 的 sdk 初始化参数日志
 */
fun logFinSdkInit(finAppConfig: FinAppConfig) {
    // The guard skips serializing the whole config with gSon when logging is off or the level is
    // set above info.
    if (FLog.isEnableLog && FLog.logLevel <= XLogLevel.LEVEL_INFO) {
        FLog.i(FLogCommonTag.SDK_INIT, gSon.toJson(finAppConfig))
    }
}

/**
 * 任务：记录处理离线包的日志
 */
fun logOfflinePackage(msg: String) {
    FLog.i(FLogCommonTag.OFFLINE_PACKAGE, msg)
}
