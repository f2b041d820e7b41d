/*
 * Carries one tracked event together with the applet it came from: applet id, version, sequence
 * and gray flag, base library version, organ id and API address, plus a payload, custom data, a
 * source code and a user id. It has a full constructor that takes every field in declaration
 * order, and an empty one for filling fields through setters. No accessor checks or converts its
 * value, and toString prints every field.
 */
package com.syvonix.lib.applet.db.entity;

public class ReportEvent {
    // 数据ID
    private String id;

    // 事件类型
    private String eventType;

    // 事件名称
    private String eventName;

    // 数据发生时间
    private long timestamp;

    // 小程序ID
    private String appletId;

    // 小程序版本号
    private String appletVersion;

    // 小程序序列号
    private int appletSequence;

    // 灰度标志
    private boolean isGray;

    // 基础库版本号
    private String basicPackVersion;

    // 机构ID
    private String organId;

    private String apiUrl;

    // 数据体
    private String payload;

    // 自定义数据
    private String customData;

    // 埋点数据来源
    private int from;

    // 用户id
    private String userId;

    /**
     * Prints every field, payload and customData included in full, so the output can be long. from
     * appears in quotes even though it is an int.
     */
    @Override
    public String toString() {
        return "ReportEvent{" +
                "id='" + id + '\'' +
                ", eventType='" + eventType + '\'' +
                ", eventName='" + eventName + '\'' +
                ", timestamp=" + timestamp +
                ", appletId='" + appletId + '\'' +
                ", appletVersion='" + appletVersion + '\'' +
                ", appletSequence=" + appletSequence +
                ", isGray=" + isGray +
                ", basicPackVersion='" + basicPackVersion + '\'' +
                ", organId='" + organId + '\'' +
                ", apiUrl='" + apiUrl + '\'' +
                ", payload='" + payload + '\'' +
                ", customData='" + customData + '\'' +
                ", from='" + from + '\'' +
                ", userId='" + userId + '\'' +
                '}';
    }

    /**
     * Takes all fifteen fields in declaration order and stores each one unchanged, with no null or
     * range checks. Several adjacent parameters share a type (id, eventType and eventName are all
     * Strings, for example), so swapped arguments still compile.
     */
    public ReportEvent(String id, String eventType, String eventName, long timestamp, String appletId,
                       String appletVersion, int appletSequence, boolean isGray, String basicPackVersion,
                       String organId, String apiUrl, String payload, String customData, int from, String userId) {
        this.id = id;
        this.eventType = eventType;
        this.eventName = eventName;
        this.timestamp = timestamp;
        this.appletId = appletId;
        this.appletVersion = appletVersion;
        this.appletSequence = appletSequence;
        this.isGray = isGray;
        this.basicPackVersion = basicPackVersion;
        this.organId = organId;
        this.apiUrl = apiUrl;
        this.payload = payload;
        this.customData = customData;
        this.from = from;
        this.userId = userId;
    }

    /**
     * Leaves object fields null, numeric fields 0 and isGray false until setters fill them.
     */
    public ReportEvent() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    /**
     * Holds whatever value the caller supplies; this class reads no clock and checks no unit.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getAppletId() {
        return appletId;
    }

    public void setAppletId(String appletId) {
        this.appletId = appletId;
    }

    public String getAppletVersion() {
        return appletVersion;
    }

    public void setAppletVersion(String appletVersion) {
        this.appletVersion = appletVersion;
    }

    public int getAppletSequence() {
        return appletSequence;
    }

    public void setAppletSequence(int appletSequence) {
        this.appletSequence = appletSequence;
    }

    /**
     * The accessors are named getIsGray and setIsGray after the field, so tools that map accessors
     * to JavaBeans properties see a property called isGray.
     */
    public boolean getIsGray() {
        return isGray;
    }

    public void setIsGray(boolean isGray) {
        this.isGray = isGray;
    }

    public String getBasicPackVersion() {
        return basicPackVersion;
    }

    /**
     * The parameter is named version, but it sets basicPackVersion, not appletVersion.
     */
    public void setBasicPackVersion(String version) {
        this.basicPackVersion = version;
    }

    public String getOrganId() {
        return organId;
    }

    public void setOrganId(String organId) {
        this.organId = organId;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
