/*
 * Lets the host supply its own socket factory, proxy selector and DNS lookup for applet
 * networking, and choose which network APIs are delegated.
 */
package com.syvonix.lib.applet.sdk.api

import java.net.InetAddress
import java.net.ProxySelector

import javax.net.SocketFactory

/**
 * 用户自定义网络配置的类
 */
abstract class IAppletNetWorkConfigHandler {

    abstract fun getSocketFactory(): SocketFactory

    abstract fun getProxySelector(): ProxySelector

    /**
     * 默认委托小程序内部 HTTP 请求、下载文件、上传文件、加载图片的一些 API
     */
    open fun delegateAPIs(): List<NetWorkAPI> = listOf(
        NetWorkAPI.Request,
        NetWorkAPI.UploadFile,
        NetWorkAPI.DownloadFile,
        NetWorkAPI.ImageLoad
    )

    /**
     * 返回包含SNI的Ip地址
     * 需要保证Request 里面的Url 是 Ip 地址
     * Host 是域名
     */
    open fun getInetAddressFromDNS(hostname: String): List<InetAddress>? {
        // Null by default, so no custom addresses are given.
        return null
    }


    /**
     * Calls delegateAPIs() each time, so an override's current list decides; by default Request,
     * UploadFile, DownloadFile and ImageLoad give true.
     */
    internal fun isAPIDelegated(api: NetWorkAPI): Boolean {
        return delegateAPIs().contains(api)
    }

}
