/*
 * One event gets one answer: a success with a JSON result, or a fail or a cancel, each with or
 * without a JSON result. The start calls launch activities on the event's behalf.
 */
package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import com.syvonix.lib.applet.model.Event;

import org.json.JSONObject;

/**
 * Answers one API event; activities started through it return their results to the API.
 */
public interface ICallback {

    void onSuccess(JSONObject result);

    void onFail();

    void onFail(JSONObject result);

    void onCancel();

    void onCancel(JSONObject result);

    /**
     * The event being answered.
     */
    Event getEvent();

    void startActivity(Intent intent);

    void startActivityForResult(Intent intent, int requestCode);
}
