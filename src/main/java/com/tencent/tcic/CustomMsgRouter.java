/*
 * Handles the page's custom module. It lets the page register a callback for incoming custom
 * messages and forwards outgoing custom messages, both through the class event listener.
 */
package com.tencent.tcic;

import com.tencent.tcic.core.IEvaluateJsListener;
import com.tencent.tcic.core.ITCICClassEventListener;
import com.tencent.tcic.core.model.InteractiveAction;
import com.tencent.tcic.core.model.params.custom.CustomMsgParams;
import com.tencent.tcic.core.model.params.custom.SendCustomMsgParams;

public class CustomMsgRouter extends BaseJsMsgRouter {

    public static final String TAG = "TCICCustomMsgRouter";

    public CustomMsgRouter(IEvaluateJsListener listener, ITCICClassEventListener classEventListener) {
        super(listener, classEventListener);
    }

    @Override
    public void handleAction(InteractiveAction action) {
        super.handleAction(action);
        String method = action.getHead().getMethod();
        // Only two methods are handled; any other one is logged by the base class and gets no
        // reply.
        switch (method) {
            case "registerCustomRecvCb":
                registerCustomRecvCb(action);
                break;
            case "sendCustomMsg":
                sendCustomMsg(action);
                break;
        }
    }

    private void registerCustomRecvCb(InteractiveAction action) {
        // The cast assumes that action parsing produced CustomMsgParams for this method.
        CustomMsgParams params = (CustomMsgParams) action.getParams();
        classEventListener.onRegistCustomRecvCb(params.getCallback());
    }

    private void sendCustomMsg(InteractiveAction action) {
        SendCustomMsgParams params = (SendCustomMsgParams) action.getParams();
        // The whole params object is passed on as its toString text, and no callback is posted to
        // the page.
        classEventListener.onCustomMessageReceive(params.toString());
    }
}
