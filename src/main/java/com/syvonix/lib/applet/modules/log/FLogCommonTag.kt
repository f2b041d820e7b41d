package com.syvonix.lib.applet.modules.log

/**
 * log tag
 */
object FLogCommonTag {

    /**
     * 小程序状态变化，创建查看日志需关注 APPLET_STATUS
     */
    const val APPLET_STATUS = "appletStatus"

    /**
     * 下载相关日志，创建查看日志需关注 DOWNLOAD
     */
    const val DOWNLOAD = "download"

    /**
     * 网络请求的相关日志，创建查看日志需关注 REQUEST
     */
    const val REQUEST = "request"

    /**
     * SDK 初始化相关日志，创建查看日志需关注 SDK_INIT
     */
    const val SDK_INIT = "sdkInit"

    /**
     * 离线包相关日志，创建查看日志需关注 OFFLINE_PACKAGE
     */
    const val OFFLINE_PACKAGE = "offlinePackage"
}
