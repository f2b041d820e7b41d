/*
 * Holds the shared state of location clients, which is the started and paused flags, and converts
 * points between the GCJ02, WGS84 and BD09LL coordinate types. Subclasses call onStartLocation
 * when updates begin. pause and resume only act on clients that are started, continuous and not
 * allowed to run in the background. stopLocation clears both flags, and resume depends on setting
 * isPaused around its own stop and start calls.
 */
package com.syvonix.lib.applet.sdk.location

import com.syvonix.lib.applet.modules.log.FLog

abstract class AbstractLocationClient(
    override val singleUpdate: Boolean,
    override val allowBackground: Boolean,
    override val highAccuracy: Boolean,
    override val coordType: CoordType?,
    override val callback: LocationCallback
) : ILocationClient {

    companion object {
        private const val TAG = "AbstractLocationClient"
        const val TIMEOUT = 25000L
    }

    override var isStarted = false

    private var isPaused = false

    /**
     * Returns source unchanged when both types match, and otherwise uses one of five supported
     * pairs; for example, WGS84 to BD09LL has no branch and throws IllegalArgumentException.
     */
    protected fun convertCoordinate(source: Coordinate, from: CoordType, to: CoordType): Coordinate {
        if (from == to) {
            return source
        }
        val converted =
            if (from == CoordType.GCJ02 && to == CoordType.WGS84) {
                CoordinateConverter().gcj02ToWgs84(source.latitude, source.longitude)
            } else if (from == CoordType.WGS84 && to == CoordType.GCJ02) {
                CoordinateConverter().wgs84ToGcj02(source.latitude, source.longitude)
            } else if (from == CoordType.GCJ02 && to == CoordType.BD09LL) {
                CoordinateConverter().gcj02ToBd09(source.latitude, source.longitude)
            } else if (from == CoordType.BD09LL && to == CoordType.GCJ02) {
                CoordinateConverter().bd09ToGcj02(source.latitude, source.longitude)
            } else if (from == CoordType.BD09LL && to == CoordType.WGS84) {
                CoordinateConverter().bd09ToWgs84(source.latitude, source.longitude)
            } else {
                throw IllegalArgumentException("can not convert coordinate! from:${from.name} to:${to.name}")
            }
        FLog.d(TAG, "convert coordinate ${from.name} to ${to.name} source:$source result:$converted")
        return converted
    }

    /**
     * While paused, the callback is not told about a start, so a restart from resume is not
     * reported as a new session; isStarted is set either way.
     */
    protected fun onStartLocation() {
        if (!isPaused) {
            callback.onStartLocation()
        }
        isStarted = true
    }

    override fun pause(): Boolean {
        // Returns false for single-update or background-allowed clients, so their updates keep
        // running.
        return if (isStarted && !singleUpdate && !allowBackground) {
            stopLocation()
            isPaused = true
            true
        } else {
            false
        }
    }

    override fun resume(): Boolean {
        return if (isPaused && !singleUpdate && !allowBackground) {
            stopLocation()
            // stopLocation just reset isPaused to false, so it is set back to true here so that
            // the startLocation path skips callback.onStartLocation; it is cleared once the
            // restart is done.
            isPaused = true
            startLocation()
            isPaused = false
            true
        } else {
            false
        }
    }

    override fun stopLocation() {
        isStarted = false
        isPaused = false
    }

}
