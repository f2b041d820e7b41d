/*
 * Turns each raw message from the page into an InteractiveAction and hands it to the router
 * registered for its module. dispatch moves parsing onto a worker thread through TCICManager. The
 * chosen router's handleAction then runs on the main thread, so routers can touch UI objects.
 */
package com.tencent.tcic;

import com.google.gson.Gson;
import com.tencent.tcic.common.log.Logger;
import com.tencent.tcic.core.IEvaluateJsListener;
import com.tencent.tcic.core.ITCICClassEventListener;
import com.tencent.tcic.core.model.Head;
import com.tencent.tcic.core.model.InteractiveAction;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {

    public static final String TAG = "TCICJSBridge";

    public final Gson gson;
    /**
     * Keyed by the head's module name; filled once in the constructor and emptied by clear.
     */
    public final Map<String, BaseJsMsgRouter> routers;

    public JsBridge(IEvaluateJsListener listener, ITCICClassEventListener classEventListener) {
        gson = new Gson();
        routers = new HashMap<>();
        routers.put("trtc", new TrtcMsgRouter(listener));
        routers.put("tcicui", new TCICUIMsgRouter(listener, classEventListener));
        routers.put("os", new OsMsgRouter(listener, classEventListener));
        routers.put("custom", new CustomMsgRouter(listener, classEventListener));
        routers.put("qlive", new QliveMsgRouter(listener));
    }

    private void handleMessage(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // The head is read as a string and parsed with Gson only to get the module;
            // InteractiveAction.parse then parses the full message again.
            String headJson = jsonObject.getString("head");
            Head head = gson.fromJson(headJson, Head.class);

            InteractiveAction action = new InteractiveAction();
            action.parse(jsonObject);
            BaseJsMsgRouter router = routers.get(head.getModule());
            // Unknown modules, and every module after clear, are logged with code -1 and never
            // answered.
            if (router == null) {
                Logger.e(TAG, "JSBridgeCallFailed ", head.getModule(), -1, "not support module");
            } else {
                TCICManager.getInstance().runOnMainThread(() -> router.handleAction(action));
            }
        } catch (JSONException e) {
            final int errorCode = -2;
            final String msg = "json parse failed";
            Logger.e(TAG, "JSBridgeCallFailed ", data, errorCode, msg);
        }
    }

    public void clear() {
        routers.clear();
    }

    public void dispatch(String data) {
        TCICManager.getInstance().runOnWorkerThread(() -> handleMessage(data));
    }
}
