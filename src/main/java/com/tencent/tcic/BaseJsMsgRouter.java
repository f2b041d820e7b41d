/*
 * Base for the per-module routers that receive parsed page actions and answer them by running
 * JavaScript through the IEvaluateJsListener. Subclasses override handleAction, call the base
 * version first so every action is logged, then pick a handler by method name. Handlers reply
 * through one of the postCallback overloads, which wrap the reply in a JsCallback and evaluate
 * "callbackName(json)" on the page. A JSON failure while building the reply is logged, and the
 * page gets no answer.
 */
package com.tencent.tcic;

import android.util.Log;

import com.tencent.tcic.common.log.Logger;
import com.tencent.tcic.core.IEvaluateJsListener;
import com.tencent.tcic.core.ITCICClassEventListener;
import com.tencent.tcic.core.model.Head;
import com.tencent.tcic.core.model.InteractiveAction;
import com.tencent.tcic.core.model.jscallback.JsCallback;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsMsgRouter {
    public static final String TAG = "BaseJsMsgRouter";

    /**
     * Used by both postCallback overloads to run the reply script; the constructors store it as
     * given.
     */
    public IEvaluateJsListener listener;
    /**
     * Stays null when the one-argument constructor is used.
     */
    public ITCICClassEventListener classEventListener;

    public BaseJsMsgRouter(IEvaluateJsListener listener) {
        this.listener = listener;
    }

    /**
     * Only logs the method and raw text; subclasses call it before they dispatch.
     */
    public void handleAction(InteractiveAction action) {
        Logger.i(TAG, action.getHead().getMethod(), action.getRaw());
    }

    /**
     * Sends errCode, message and an optional result back to the page. For a callback name cb, the
     * evaluated script is cb( followed by the JsCallback JSON and a closing parenthesis. A null
     * action is logged with code -2 and dropped, because the callback name comes from the action.
     */
    public void postCallback(InteractiveAction action, int errCode, String message, JSONObject result) {
        if (action == null) {
            String logMsg = "invalid operation: null action";
            Logger.i(TAG, "postCallback", logMsg, -2, logMsg);
            return;
        }
        JsCallback callback = new JsCallback(action, errCode, message, result);
        try {
            String data = callback.toJson().toString();
            String jsCallback = action.getCallbackName() + "(" + data + ")";
            Log.d(TAG, "postCallback: " + jsCallback);
            listener.evaluateJs(jsCallback);
        } catch (JSONException e) {
            final int errorCode = -2;
            final String msg = "JSONException happened when decode.";
            String actionMsg = "";
            if (action != null) {
                Head head = action.getHead();
                actionMsg = head.getModule() + "." + head.getMethod() + "(" + action.getRaw() + ")";
            }
            String errorCodeMsg = actionMsg + ", " + errCode;
            String messageMsg = errorCodeMsg + ", " + message;
            String resultMsg = result != null ? (messageMsg + "," + result.toString()) : messageMsg;
            Logger.e(TAG, "postCallback", resultMsg, errorCode, msg, e);
        }
    }

    /**
     * Uses the same reply path, but JsCallback is built from two JSON objects instead of an error
     * code and message, and the script is not echoed to logcat.
     */
    public void postCallback(InteractiveAction action, JSONObject result, JSONObject callback) {
        JsCallback jsCallback = new JsCallback(action, result, callback);
        try {
            String data = jsCallback.toJson().toString();
            String jsCallbackStr = action.getCallbackName() + "(" + data + ")";
            listener.evaluateJs(jsCallbackStr);
        } catch (JSONException e) {
            final int errorCode = -2;
            final String msg = "JSONException happened when decode.";
            String actionMsg = "";
            if (action != null) {
                actionMsg = action.getHead().getModule() + "." + action.getHead().getMethod() + "(" + action.getRaw() + ")";
            }
            String resultMsg = result != null ? (actionMsg + "," + result.toString()) : actionMsg;
            String callbackMsg = callback != null ? (resultMsg + "," + callback.toString()) : resultMsg;
            Logger.e(TAG, "postCallback", callbackMsg, errorCode, msg, e);
        }
    }

    public BaseJsMsgRouter(IEvaluateJsListener listener, ITCICClassEventListener classEventListener) {
        this.listener = listener;
        this.classEventListener = classEventListener;
    }
}
