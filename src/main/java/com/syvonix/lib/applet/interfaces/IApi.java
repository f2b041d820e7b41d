/*
 * Each API lists the event names it serves and answers an event through invoke, using the
 * ICallback it is given; invokeAsyncJson only forwards to invoke. Besides those two,
 * onActivityResult is the only method every API must write, so that it can finish requests started
 * with callback.startActivityForResult.
 */
package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import org.json.JSONObject;

/**
 * A native API that serves the events named by {@link #apis()}. The lifecycle calls follow the
 * hosting activity; they do nothing unless an API overrides them.
 */
public interface IApi {

    String[] apis();

    void invoke(String event, JSONObject param, ICallback callback);

    /**
     * The older name of {@link #invoke(String, JSONObject, ICallback)}.
     */
    default void invokeAsyncJson(String event, JSONObject params, ICallback callback) {
        invoke(event, params, callback);
    }

    default void onCreate() {
    }

    default void onStart() {
    }

    default void onResume() {
    }

    default void onPause() {
    }

    default void onDestroy() {
    }

    default void onNewIntent(Intent intent) {
    }

    /**
     * An activity result for a request this API started through its callback.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback);
}
