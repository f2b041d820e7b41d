/*
 * Builds the JSON reply for the page's callback from an action, a code, a message and data. The
 * second constructor makes a success reply with code 0 and an empty msg, and copies its extra
 * fields to the top level.
 */
package com.tencent.tcic.core.model.jscallback;

import com.tencent.tcic.core.model.InteractiveAction;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reply handed to the page's callback: {"code","msg","data"}, or a result with extra fields.
 */
public class JsCallback {
    public final InteractiveAction action;
    public int code;
    public String msg;
    public JSONObject data;
    public JSONObject extra;

    public JsCallback(InteractiveAction action, int code, String msg, JSONObject data) {
        this.action = action;
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public JsCallback(InteractiveAction action, JSONObject data, JSONObject extra) {
        this(action, 0, "", data);
        this.extra = extra;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("msg", msg == null ? "" : msg);
        // A null msg or data becomes an empty value, so the page always sees all three keys.
        json.put("data", data == null ? new JSONObject() : data);
        if (extra != null) {
            for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Extra keys are written after the base keys, so an extra named code, msg or data
                // replaces that key.
                json.put(key, extra.get(key));
            }
        }
        return json;
    }
}
