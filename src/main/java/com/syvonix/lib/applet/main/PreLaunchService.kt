/*
 * An abstract Service with five concrete subclasses that only log their lifecycle. Binding returns
 * null, and a started instance returns START_NOT_STICKY. The companion exposes the five subclass
 * classes as a list built on first access, where index i holds PreLaunchService followed by i.
 */
package com.syvonix.lib.applet.main

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.syvonix.lib.applet.modules.log.FLog

/**
 * 预启动服务
 */
internal abstract class PreLaunchService : Service() {

    companion object {
        /**
         * lazy with one initializer uses the synchronized mode, so the list is built once even if
         * first read from several threads.
         */
        private val preLaunchServiceClassesLazy = lazy(PreLaunchServiceClassListProvider)

        val preLaunchServiceClassList: List<Class<out PreLaunchService>> by preLaunchServiceClassesLazy
    }

    override fun onBind(p0: Intent?): IBinder? {
        FLog.d("PreLaunchService", "${this::class.java.simpleName} onBind")
        return null
    }

    override fun onCreate() {
        super.onCreate()
        FLog.d("PreLaunchService", "${this@PreLaunchService::class.java.simpleName} onCreate")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        FLog.d("PreLaunchService", "${this@PreLaunchService::class.java.simpleName} onStartCommand")
        return START_NOT_STICKY
    }

    class PreLaunchService0 : PreLaunchService()
    class PreLaunchService1 : PreLaunchService()
    class PreLaunchService2 : PreLaunchService()
    class PreLaunchService3 : PreLaunchService()
    class PreLaunchService4 : PreLaunchService()

    /**
     * An object of function type, so it can be handed to lazy as its initializer.
     */
    private object PreLaunchServiceClassListProvider : () -> List<Class<out PreLaunchService>> {
        override fun invoke(): List<Class<out PreLaunchService>> = listOf(
            PreLaunchService0::class.java,
            PreLaunchService1::class.java,
            PreLaunchService2::class.java,
            PreLaunchService3::class.java,
            PreLaunchService4::class.java,
        )
    }
}
