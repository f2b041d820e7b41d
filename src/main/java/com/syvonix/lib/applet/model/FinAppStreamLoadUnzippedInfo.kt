package com.syvonix.lib.applet.model

/**
 * IO流形式加载可直接运行的解压后的目录
 * @param appId 小程序ID
 * @param packName 包名字，如app.ftpkg
 * @param appType  应用类型
 * @param appVersion  版本号
 * @param appMd5   大包MD5
 * @param appFtpkgSha256   大包sha256
 * @param isSubpackagesLoad   是否为分包加载
 */
data class FinAppStreamLoadUnzippedInfo(
    val appId: String,
    val packName: String,
    val appType: String,
    val appVersion: String,
    val appMd5: String,
    val appFtpkgSha256: String,
    val isSubpackagesLoad: Boolean
)
