/*
 * Converts between the in-memory Event model and the stored ReportEvent entity. toReportEvent
 * turns the payload and custom data into JSON strings under a fresh random id. toEvent reverses
 * this by choosing a payload class from the event type string, and falls back to a raw JsonObject
 * for unknown types. Both directions share one Gson instance. Both copy from and userId
 * separately, because those are not constructor parameters.
 */
@file:JvmName("EventKt")

package com.syvonix.lib.applet.modules.report.model

import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.ext.parseAs
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.UUID

const val REPORT_EVENT_TYPE_JS_ERROR = "js_error"

const val APPLET_START_TYPE_COLD = "cold_start"
const val APPLET_START_TYPE_HOT = "hot_start"

/**
 * These are the type keys matched in toEvent's when. Each must equal the event_type an Event was
 * built with, or its payload falls through to the JsonObject branch.
 */
private const val REPORT_EVENT_TYPE_APPLET_LAUNCH = "applet_launch"
const val REPORT_EVENT_TYPE_APPLET_START = "applet_start"
private const val REPORT_EVENT_TYPE_APPLET_CLOSE = "applet_close"
private const val REPORT_EVENT_TYPE_APPLET_HIDE = "applet_hide"
private const val REPORT_EVENT_TYPE_APPLET_SHOW = "applet_show"
private const val REPORT_EVENT_TYPE_PAGE_LOAD = "page_load"
private const val REPORT_EVENT_TYPE_PAGE_SHOW = "page_show"
private const val REPORT_EVENT_TYPE_PAGE_HIDE = "page_hide"
private const val REPORT_EVENT_TYPE_ELEMENT_CLICK = "element_click"
private const val REPORT_EVENT_TYPE_ACCESS_EXCEPTION = "access_exception"
private const val REPORT_EVENT_TYPE_APPLET_START_FAIL = "start_fail"
private const val REPORT_EVENT_TYPE_SANDBOX_CRASH = "sandbox_crash"
private const val REPORT_EVENT_TYPE_APPLET_SHARE = "applet_share"
private const val REPORT_EVENT_TYPE_CUSTOM_EVENT = "custom_event"

/**
 * Display names that pair with the type keys above; toEvent does not consult them, because it
 * reads eventName straight from the entity.
 */
private const val REPORT_EVENT_NAME_APPLET_LAUNCH = "小程序启动调用"
private const val REPORT_EVENT_NAME_APPLET_START = "小程序启动"
private const val REPORT_EVENT_NAME_APPLET_CLOSE = "小程序关闭"
private const val REPORT_EVENT_NAME_APPLET_HIDE = "小程序切入后台"
private const val REPORT_EVENT_NAME_APPLET_SHOW = "小程序显示"
private const val REPORT_EVENT_NAME_PAGE_LOAD = "页面加载"
private const val REPORT_EVENT_NAME_PAGE_SHOW = "页面显示"
private const val REPORT_EVENT_NAME_PAGE_HIDE = "页面隐藏"
private const val REPORT_EVENT_NAME_ACCESS_EXCEPTION = "无法访问业务内容"
private const val REPORT_EVENT_NAME_APPLET_START_FAIL = "启动失败"
private const val REPORT_EVENT_NAME_SANDBOX_CRASH = "安全沙箱崩溃"
private const val REPORT_EVENT_NAME_ELEMENT_CLICK = "小程序元素点击"
private const val REPORT_EVENT_NAME_APPLET_SHARE = "小程序分享"
private const val REPORT_EVENT_NAME_CUSTOM_EVENT = "自定义事件"

/**
 * A single Gson instance with default settings, shared by both conversion directions.
 */
private val gson = Gson()

/**
 * The when branches yield unrelated payload types, so the result is inferred as Any, and the
 * suppression silences that implicit cast.
 */
@Suppress("IMPLICIT_CAST_TO_ANY")
fun ReportEvent.toEvent(): Event<Any?> {
    return Event<Any?>(
        this.eventType,
        this.eventName,
        this.timestamp,
        this.appletId.nullToEmpty(),
        this.appletVersion.nullToEmpty(),
        this.appletSequence.orZero(),
        this.isGray,
        this.basicPackVersion.nullToEmpty(),
        this.organId.nullToEmpty(),
        this.apiUrl,
        when (eventType) {
            // For example, a stored eventType of page_load decodes into PageLoadEventPayload.
            // applet_launch, applet_show, element_click, applet_share and custom_event all decode
            // into the plain EventPayload, so subtype classes such as ElementClickEvent are not
            // rebuilt.
            REPORT_EVENT_TYPE_APPLET_LAUNCH -> gson.fromJson(this.payload, EventPayload::class.java)
            REPORT_EVENT_TYPE_APPLET_START -> gson.fromJson(this.payload, AppletStartEventPayload::class.java)
            REPORT_EVENT_TYPE_APPLET_CLOSE -> gson.fromJson(this.payload, AppletCloseEventPayload::class.java)
            REPORT_EVENT_TYPE_APPLET_HIDE -> gson.fromJson(this.payload, AppletHideEventPayload::class.java)
            REPORT_EVENT_TYPE_APPLET_SHOW -> gson.fromJson(this.payload, EventPayload::class.java)
            REPORT_EVENT_TYPE_PAGE_LOAD -> gson.fromJson(this.payload, PageLoadEventPayload::class.java)
            REPORT_EVENT_TYPE_PAGE_SHOW -> gson.fromJson(this.payload, PageShowEventPayload::class.java)
            REPORT_EVENT_TYPE_PAGE_HIDE -> gson.fromJson(this.payload, PageHideEventPayload::class.java)
            REPORT_EVENT_TYPE_ACCESS_EXCEPTION -> gson.fromJson(
                this.payload,
                AccessExceptionEventPayload::class.java
            )
            REPORT_EVENT_TYPE_APPLET_START_FAIL -> gson.fromJson(
                this.payload,
                AppletStartFailEventPayload::class.java
            )
            REPORT_EVENT_TYPE_SANDBOX_CRASH -> gson.fromJson(
                this.payload,
                SandboxCrashEventPayload::class.java
            )
            REPORT_EVENT_TYPE_ELEMENT_CLICK -> gson.fromJson(
                this.payload,
                EventPayload::class.java
            )
            REPORT_EVENT_TYPE_APPLET_SHARE -> gson.fromJson(
                this.payload,
                EventPayload::class.java
            )
            REPORT_EVENT_TYPE_CUSTOM_EVENT -> gson.fromJson(
                this.payload,
                EventPayload::class.java
            )
            // 未知的事件类型按原始 JSON 对象解析
            else -> gson.fromJson(this.payload, JsonObject::class.java)
        },
        this.customData.parseAs(JsonObject::class.java)
    ).apply {
        // from and userId are plain vars outside the constructor, so they are copied after
        // construction. Without this, a loaded event would report from as 0 and userId as null.
        this.from = this@toEvent.from
        this.userId = this@toEvent.userId
    }
}

/**
 * Each call generates a new random UUID as the entity id, so converting the same event twice
 * yields two entities with different ids.
 */
fun <Payload> Event<Payload>.toReportEvent(): ReportEvent {
    return ReportEvent(
        UUID.randomUUID().toString(),
        event_type,
        event_name,
        timestamp,
        applet_id,
        applet_ver,
        applet_sequence,
        is_gray,
        basic_pack_version,
        organ_id,
        api_url,
        if (this.payload is String) this.payload as String else gson.toJson(this.payload),
        custom_data?.let { gson.toJson(it) },
        from,
        userId
    )
}
