package com.syvonix.lib.applet.modules.log_delegate

/**
 * Instances are created by reflection from a class name, so implementations need a public
 * no-argument constructor.
 */
interface IAppletLogDelegate {

    /**
     * 接收小程序日志回调
     * @param content 小程序日志
     */
    fun logMessage(content: String)

}
