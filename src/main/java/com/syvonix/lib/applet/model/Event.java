/*
 * Carries one JS API call across processes and through Gson. The public constructor gives each new
 * event a random UUID. The Parcel creator uses the private constructor to keep the sender's id, so
 * both sides name the same event. Parameters stay as text, and getParam parses them lazily into a
 * transient cache that Gson skips.
 */
package com.syvonix.lib.applet.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * One API call from JS: its name, parameters as JSON text and the JS callback id. Each event gets
 * its own id, under which the API managers keep its callback. Sent to the remote API service as a
 * Parcelable or as Gson JSON; the parsed parameters are not serialised.
 */
public class Event implements Parcelable {

    private final String id;
    private String appId;
    private final String name;
    private final String params;
    private final String callbackId;
    /**
     * This cache is not written to the Parcel either, so a received event parses its text again on
     * first use.
     */
    private transient JSONObject param;

    public Event(String appId, String name, String params, String callbackId) {
        this(UUID.randomUUID().toString(), appId, name, params, callbackId);
    }

    private Event(String id, String appId, String name, String params, String callbackId) {
        this.id = id;
        this.appId = appId;
        this.name = name;
        this.params = params;
        this.callbackId = callbackId;
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public String getParamsStr() {
        return params;
    }

    public String getCallbackId() {
        return callbackId;
    }

    /**
     * The parameters parsed once; empty when they are missing or not a JSON object.
     */
    public JSONObject getParam() {
        // Parsed on the first call only. Later calls return the same object, so a caller's changes
        // to it stay visible to other callers.
        if (param == null) {
            try {
                param = TextUtils.isEmpty(params) ? new JSONObject() : new JSONObject(params);
            } catch (JSONException e) {
                param = new JSONObject();
            }
        }
        return param;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the order in which createFromParcel reads the strings back
        // into the private constructor.
        dest.writeString(id);
        dest.writeString(appId);
        dest.writeString(name);
        dest.writeString(params);
        dest.writeString(callbackId);
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
