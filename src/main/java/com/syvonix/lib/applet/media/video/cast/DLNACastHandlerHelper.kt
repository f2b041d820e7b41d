/*
 * Resolves the DLNACastHandler for the app. It loads the factory class by name, caches the handler
 * that factory creates, and otherwise hands back a logging no-op handler.
 */
package com.syvonix.lib.applet.media.video.cast

import com.syvonix.lib.applet.modules.log.FLog

object DLNACastHandlerHelper {

    /**
     * 反射获取工厂类实例，避免产生类该依赖
     */
    private const val clazzPath = "com.syvonix.mop.cast.apis.FinDLNACastServiceFactory"

    private const val TAG = "DLNACastHandlerHelper"

    private var castHandler: DLNACastHandler? = null

    /**
     * Only a created handler is cached. If the class is missing or is not a factory, the lookup is
     * retried on the next call.
     */
    private fun createDLNACastHandler(): DLNACastHandler? = try {
        if (castHandler == null) {
            val factory = Class.forName(clazzPath).newInstance() as? AbsFinDLNACastHandlerFactory<*>
            castHandler = factory?.createCastService()
        }
        castHandler
    } catch (e: ClassNotFoundException) {
        FLog.d(TAG, "Cast library is not imported or cast library classpath is tampered. The current usage path is ：$clazzPath")
        null
    }

    /**
     * Each fallback returns a new DefaultDLNACastHandler instance.
     */
    fun getDLNACastHandler(): DLNACastHandler = createDLNACastHandler() ?: DefaultDLNACastHandler()

}
