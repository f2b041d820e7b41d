/*
 * Defines the contract for a location client: configuration flags, the callback, started state,
 * start and stop, and pause and resume that report whether they acted. destroy defaults to
 * stopLocation.
 */
package com.syvonix.lib.applet.sdk.location

interface ILocationClient {
    companion object {
        const val LOCATION_SINGLE_UPDATE_TIMEOUT = 5000L
    }

    val singleUpdate: Boolean
    val allowBackground: Boolean
    val highAccuracy: Boolean
    val coordType: CoordType?
    val callback: LocationCallback
    val isStarted: Boolean

    fun startLocation()

    fun stopLocation()

    /**
     * 销毁实例
     */
    fun destroy() {
        stopLocation()
    }

    /**
     * 暂停更新
     *
     * @return 是否执行成功
     */
    fun pause(): Boolean

    /**
     * 重开更新
     *
     * @return 是否执行成功
     */
    fun resume(): Boolean
}
