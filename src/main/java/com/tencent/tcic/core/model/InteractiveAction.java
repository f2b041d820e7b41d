/*
 * Turns one JSON message from the page into a typed action. parse keeps the raw text, reads head
 * with Gson, takes the callback name, then converts params using a static table keyed by
 * "module.method". The table and the Gson instance are shared by all actions and filled once in
 * the static block. Every field stays null until parse runs, so callers must call it before any
 * getter.
 */
package com.tencent.tcic.core.model;

import com.google.gson.Gson;
import com.tencent.tcic.core.model.params.custom.CustomMsgParams;
import com.tencent.tcic.core.model.params.custom.SendCustomMsgParams;
import com.tencent.tcic.core.model.params.os.GetClassInfoParams;
import com.tencent.tcic.core.model.params.os.HostParams;
import com.tencent.tcic.core.model.params.os.OpenBrowerParams;
import com.tencent.tcic.core.model.params.os.PageFinishedParams;
import com.tencent.tcic.core.model.params.os.RegistMsgRecvFuncParams;
import com.tencent.tcic.core.model.params.os.RotateDeviceParams;
import com.tencent.tcic.core.model.params.os.SendMsgToWebViewParams;
import com.tencent.tcic.core.model.params.trtc.LocalPreviewParams;
import com.tencent.tcic.core.model.params.trtc.RemotePreviewParams;
import com.tencent.tcic.core.model.params.ui.RegistRenderParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message from the page: {"head":{"module","method"},"params":{...},"callback":"name"}. The
 * params become the class registered for "module.method", or stay a JSONObject.
 */
public class InteractiveAction {
    public static final Gson GSON = new Gson();
    /**
     * Both registerRender entries map to one class, so a tcicui registration and a qlive
     * registration parse alike.
     */
    public static final Map<String, Class<?>> PARAMS = new HashMap<>();

    static {
        PARAMS.put("os.getHostAddress", HostParams.class);
        PARAMS.put("os.openOSBrowser", OpenBrowerParams.class);
        PARAMS.put("os.onPageFinished", PageFinishedParams.class);
        PARAMS.put("os.registerMsgRecvFunc", RegistMsgRecvFuncParams.class);
        PARAMS.put("os.rotateDevice", RotateDeviceParams.class);
        PARAMS.put("os.sendMsgToWebView", SendMsgToWebViewParams.class);
        PARAMS.put("os.onGetClassInfo", GetClassInfoParams.class);
        PARAMS.put("custom.registerCustomRecvCb", CustomMsgParams.class);
        PARAMS.put("custom.sendCustomMsg", SendCustomMsgParams.class);
        PARAMS.put("tcicui.registerRender", RegistRenderParams.class);
        PARAMS.put("qlive.registerRender", RegistRenderParams.class);
        PARAMS.put("trtc.setLocalPreviewParams", LocalPreviewParams.class);
        PARAMS.put("trtc.setRemotePreviewParams", RemotePreviewParams.class);
    }

    public Head head;
    public Object params;
    public String raw;
    public String callback;

    public void parse(JSONObject json) throws JSONException {
        raw = json.toString();
        // head is read as text and parsed again by Gson, so a message without head throws
        // JSONException.
        head = GSON.fromJson(json.getString("head"), Head.class);
        // optString gives an empty string, not null, when callback is absent.
        callback = json.optString("callback");
        JSONObject paramsJson = json.optJSONObject("params");
        Class<?> type = PARAMS.get(head.getModule() + "." + head.getMethod());
        // An unknown key or a missing params object leaves params as the JSONObject or null. For
        // example, os.rotateDevice with {"type":1} becomes RotateDeviceParams with type 1.
        params = type == null || paramsJson == null ? paramsJson : GSON.fromJson(paramsJson.toString(), type);
    }

    public Head getHead() {
        return head;
    }

    public Object getParams() {
        return params;
    }

    public String getRaw() {
        return raw;
    }

    public String getCallbackName() {
        return callback;
    }
}
