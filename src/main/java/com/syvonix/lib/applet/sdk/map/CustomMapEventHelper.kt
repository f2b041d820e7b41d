/*
 * Turns native map interactions into event payloads for the applet. Most methods build a small
 * detail JSONObject and pass it to MapEventNotifier.notifyMapEvent, which wraps it with mapId and
 * the event name for the page. The cluster click instead builds its whole payload here and sends
 * it to the service side through notifyService. The object also holds the single process-wide
 * CustomMapEventHandler. Coordinates go through JSONObject.put(String, double), which throws
 * JSONException for NaN or infinite values.
 */
package com.syvonix.lib.applet.sdk.map

import com.syvonix.lib.applet.main.host.Host
import org.json.JSONArray
import org.json.JSONObject

object CustomMapEventHelper {
    /**
     * Replaced on each setEventHandler call; passing null clears it.
     */
    internal var eventHandler: CustomMapEventHandler? = null

    fun setEventHandler(handler: CustomMapEventHandler?) {
        eventHandler = handler
    }

    /**
     * 通知地图点击者选点坐标点击事件
     */
    fun notifyOnAnchorPointTap(
        host: Host,
        mapId: String,
        longitude: Double,
        latitude: Double
    ) {
        val detail = JSONObject()
            .put("longitude", longitude)
            .put("latitude", latitude)
        MapEventNotifier.notifyMapEvent(host, mapId, "anchorpointtap", detail)
    }

    /**
     * 通知点击 callout 事件
     */
    fun notifyOnCalloutTap(
        host: Host,
        mapId: String,
        markerId: Long?
    ) {
        // Put with a null value would drop the key, so JSONObject.NULL keeps it. The page then
        // receives {"markerId":null} instead of no field.
        val detail = JSONObject().put("markerId", markerId ?: JSONObject.NULL)
        MapEventNotifier.notifyMapEvent(host, mapId, "callouttap", detail)
    }

    /**
     * 通知点击直接开启标记点云聚合的Marker点云事件
     * @param clusterId 聚合标注点id
     * @param longitude 所在经度
     * @param latitude 所在纬度
     * @param markerIds 聚合id
     */
    fun notifyOnMarkerClusterClick(
        host: Host,
        mapId: String,
        clusterId: Long?,
        latitude: Double,
        longitude: Double,
        markerIds: List<Long>
    ) {
        // Unlike the other methods, latitude comes before longitude here. The payload carries
        // mapId itself because it goes through notifyService rather than the per-map page channel.
        // For example, cluster 3 at (116.4, 39.9) with markers [1,2] gives
        // {"mapId":…,"cluster":{"clusterId":3,"center":{"longitude":116.4,"latitude":39.9},"markerIds":[1,2]}}.
        val eventJson = JSONObject()
        eventJson.put("mapId", mapId)
        val cluster = JSONObject()
        // A null clusterId leaves the key out entirely rather than sending JSON null.
        if (clusterId != null) {
            cluster.put("clusterId", clusterId)
        }
        val center = JSONObject()
        center.put("longitude", longitude)
        center.put("latitude", latitude)
        cluster.put("center", center)
        //聚合标注点
        val markerIdArray = JSONArray(markerIds)
        cluster.put("markerIds", markerIdArray)
        eventJson.put("cluster", cluster)
        val params = eventJson.toString()
        MapEventNotifier.notifyService(host, "mapMarkerClusterClick", params)
    }

    /**
     * 通知点击 marker 事件
     */
    fun notifyOnMarkerTap(
        host: Host,
        mapId: String,
        markerId: Long?
    ) {
        val detail = JSONObject().put("markerId", markerId ?: JSONObject.NULL)
        MapEventNotifier.notifyMapEvent(host, mapId, "markertap", detail)
    }

    /**
     * 通知点击 POI 事件
     */
    fun notifyOnPOITap(
        host: Host,
        mapId: String,
        poiName: String,
        longitude: Double,
        latitude: Double
    ) {
        val detail = JSONObject()
            .put("name", poiName)
            .put("longitude", longitude)
            .put("latitude", latitude)
        MapEventNotifier.notifyMapEvent(host, mapId, "poitap", detail)
    }

    /**
     * 通知地图可视区域发生改变
     * begin 为 true 时 detail 中的 type 为 begin，否则为 end
     */
    fun notifyOnRegionChange(
        host: Host,
        mapId: String,
        begin: Boolean,
        causedBy: String? = null,
        rotate: Float? = null,
        skew: Float? = null,
        scale: Float? = null,
        centerLocationLng: Double? = null,
        centerLocationLat: Double? = null,
        southwestLng: Double? = null,
        southwestLat: Double? = null,
        northeastLng: Double? = null,
        northeastLat: Double? = null
    ) {
        // A begin event carries only causedBy, and a null causedBy removes that key, so detail may
        // hold just type. An end event carries camera values and bounds. Any null argument is
        // absent from the output, so centerLocation becomes {} when both of its coordinates are
        // null.
        val type = if (begin) "begin" else "end"
        val detail = JSONObject()
        detail.put("type", type)
        if (begin) {
            detail.put("causedBy", causedBy)
        } else {
            detail.put("rotate", rotate)
            detail.put("skew", skew)
            detail.put("scale", scale)
            val centerLocation = JSONObject()
            centerLocation.put("longitude", centerLocationLng)
            centerLocation.put("latitude", centerLocationLat)
            detail.put("centerLocation", centerLocation)
            val region = JSONObject()
            val southwest = JSONObject()
            southwest.put("longitude", southwestLng)
            southwest.put("latitude", southwestLat)
            region.put("southwest", southwest)
            val northeast = JSONObject()
            northeast.put("longitude", northeastLng)
            northeast.put("latitude", northeastLat)
            region.put("northeast", northeast)
            detail.put("region", region)
        }
        // MapEventNotifier copies extra's keys to the top level, so subscribers see type beside
        // mapId and eventName without opening detail.
        val extra = JSONObject().put("type", type)
        MapEventNotifier.notifyMapEvent(host, mapId, "regionchange", detail, extra)
    }

    /**
     * 通知点击 地图 事件
     */
    fun notifyOnTap(
        host: Host,
        mapId: String,
        longitude: Double,
        latitude: Double
    ) {
        val detail = JSONObject()
            .put("longitude", longitude)
            .put("latitude", latitude)
        MapEventNotifier.notifyMapEvent(host, mapId, "tap", detail)
    }

    /**
     * 通知随后所有自定义标注点 custom callout 更新完毕
     */
    fun notifyOnUpdated(
        host: Host,
        mapId: String
    ) {
        // No detail is passed, so the payload holds only mapId and eventName.
        MapEventNotifier.notifyMapEvent(host, mapId, "updated")
    }

}
