package com.syvonix.lib.applet.sdk.api

/**
 * All seven methods are abstract, so implementers must override each of them, including onActive
 * and onInActive.
 */
interface IAppletLifecycleObserver {

    /**
     * @param appId 小程序 appId
     *
     * 在小程序初始化完成时回调
     */
    fun onInitCompletion(appId: String)

    /**
     * @param appId 小程序 appId
     * @param errorMsg 错误提示
     *
     * 在小程序初始化失败时回调
     */
    fun onOpenFailure(appId: String, errorMsg: String)

    /**
     * @param appId 小程序 appId
     *
     * 在小程序销毁时回调
     */
    fun onDestroy(appId: String)

    /**
     * @param appId 小程序 appId
     *
     * 在小程序打开时回调
     */
    fun onOpen(appId: String)

    /**
     * @param appId 小程序 appId
     *
     * 在小程序关闭时回调
     */
    fun onClose(appId: String)

    /**
     * @param appId 小程序 appId
     *
     * 在小程序激活时回调
     */
    fun onActive(appId: String)

    /**
     * @param appId 小程序 appId
     *
     * 在小程序失活时回调
     */
    fun onInActive(appId: String)
}
