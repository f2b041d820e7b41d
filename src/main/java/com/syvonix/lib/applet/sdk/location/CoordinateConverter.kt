/*
 * Converts points between the WGS84, GCJ02 and BD09 coordinate systems. The forward WGS84 to GCJ02
 * offset comes from two polynomial-plus-sine functions evaluated relative to 105°E, 35°N. That
 * offset is changed into degrees with ellipsoid radii built from A and OFFSET. The reverse GCJ02
 * to WGS84 step is approximated by applying the forward offset once and mirroring it. BD09
 * conversions shift by small fixed amounts and perturb radius and angle in polar form. The class
 * holds no state, so callers create a fresh instance for each call.
 */
package com.syvonix.lib.applet.sdk.location

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class CoordinateConverter {
    companion object {
        private val PI = 3.14159265358979324
        private val OFFSET = 0.00669342162296594323  // 第一偏心率的平方
        private val A = 6378245.0  //长半轴
        private val X_PI = PI * 3000.0 / 180.0
    }

    /**
     *
     *
     * WGS84转GCJ02(火星坐标系)
     *
     * @param latitude  纬度
     * @param longitude 经度
     */
    fun wgs84ToGcj02(latitude: Double, longitude: Double): Coordinate {
        // Points outside the rectangular bounding box tested by isOutOfChina come back unchanged;
        // for example, latitude 40 and longitude 0 fails the longitude bound.
        if (isOutOfChina(latitude, longitude)) {
            return Coordinate(latitude, longitude)
        } else {
            // transformLat and transformLng take x as the longitude delta and y as the latitude
            // delta, which is the reverse of this method's parameter order.
            var dLat = transformLat(longitude - 105.0, latitude - 35.0)
            var dLon = transformLng(longitude - 105.0, latitude - 35.0)
            val radLat = latitude / 180.0 * PI
            var magic = sin(radLat)
            magic = 1 - OFFSET * magic * magic
            val sqrtMagic = sqrt(magic)
            // dLat is divided by the meridian radius of curvature A(1-e²)/(1-e²sin²φ)^1.5, and
            // dLon by the parallel radius A/√(1-e²sin²φ)·cosφ, which turns both offsets into
            // degrees.
            dLat = dLat * 180.0 / (A * (1 - OFFSET) / (magic * sqrtMagic) * PI)
            dLon = dLon * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
            val mgLat = latitude + dLat
            val mgLon = longitude + dLon
            return Coordinate(mgLat, mgLon)
        }
    }

    /**
     *
     * 判断是否在国内，不在国内则不做偏移
     *
     * @param latitude  纬度
     * @param longitude 经度
     */
    private fun isOutOfChina(latitude: Double, longitude: Double): Boolean {
        // The test is a plain rectangle, so nearby points outside the country but inside the box
        // are still offset.
        return longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271
    }

    fun transformLat(x: Double, y: Double): Double {
        var result = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        result += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        result += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        result += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return result
    }


    fun transformLng(x: Double, y: Double): Double {
        var result = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        result += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        result += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        result += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return result
    }

    /**
     *
     * GPS获取的坐标转高德坐标
     *
     * @param latitude  纬度
     * @param longitude 经度
     */
    fun transform(latitude: Double, longitude: Double): Coordinate {
        if (isOutOfChina(latitude, longitude)) {
            return Coordinate(latitude, longitude)
        }
        var dLat: Double = transformLat(longitude - 105.0, latitude - 35.0)
        var dLon: Double = transformLng(longitude - 105.0, latitude - 35.0)
        val radLat = latitude / 180.0 * PI
        var magic = sin(radLat)
        magic = 1 - OFFSET * magic * magic
        val sqrtMagic = sqrt(magic)
        dLat = dLat * 180.0 / (A * (1 - OFFSET) / (magic * sqrtMagic) * PI)
        dLon = dLon * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
        val mgLat = latitude + dLat
        val mgLon = longitude + dLon

        return Coordinate(mgLat, mgLon)
    }

    fun gcj02ToWgs84(latitude: Double, longitude: Double): Coordinate {
        val coordinate: Coordinate = transform(latitude, longitude)
        // Uses 2·input − forward(input) as the inverse: if forward moves latitude by +0.002, the
        // result is input − 0.002. This is accurate only because the offset changes slowly with
        // position.
        return Coordinate((latitude * 2) - coordinate.latitude, (longitude * 2) - coordinate.longitude)
    }

    fun bd09ToGcj02(latitude: Double, longitude: Double): Coordinate {
        // This path has no bounding-box check, so every point is shifted, including points outside
        // the box.
        val x: Double = longitude - 0.0065
        val y: Double = latitude - 0.006
        val z = sqrt(x * x + y * y) - 0.00002 * sin(y * X_PI)
        val theta = atan2(y, x) - 0.000003 * cos(x * X_PI)
        val gg_lng = z * cos(theta)
        val gg_lat = z * sin(theta)
        return Coordinate(gg_lat, gg_lng)
    }

    fun bd09ToWgs84(latitude: Double, longitude: Double): Coordinate {
        val gcj02: Coordinate = bd09ToGcj02(latitude, longitude)
        return gcj02ToWgs84(gcj02.latitude, gcj02.longitude)
    }


    /**
     * Inverse of bd09ToGcj02: it perturbs radius and angle first and then adds the 0.0065 and
     * 0.006 shifts that bd09ToGcj02 removes first.
     */
    fun gcj02ToBd09(latitude: Double, longitude: Double): Coordinate {
        val z = sqrt(longitude * longitude + latitude * latitude) + 0.00002 * sin(latitude * X_PI)
        val theta = atan2(latitude, longitude) + 0.000003 * cos(longitude * X_PI)
        val bd_lng = z * cos(theta) + 0.0065
        val bd_lat = z * sin(theta) + 0.006
        return Coordinate(bd_lat, bd_lng)
    }
}
