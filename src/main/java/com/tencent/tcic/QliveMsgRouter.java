/*
 * Handles a page action by letting BaseJsMsgRouter see it first, then switching on the method name
 * in its head. registerRender stores its params as the config's qliveRenderCallback, a slot
 * separate from the renderCallback that tcicui registers.
 */
package com.tencent.tcic;

import com.tencent.tcic.common.log.Logger;
import com.tencent.tcic.core.IEvaluateJsListener;
import com.tencent.tcic.core.model.InteractiveAction;
import com.tencent.tcic.core.model.params.ui.RegistRenderParams;

/**
 * Router of the page's "qlive" module: it keeps the page's render registration for qlive streams;
 * any other command is not supported.
 */
public class QliveMsgRouter extends BaseJsMsgRouter {
    public static final String TAG = "TCIC_qliveMsgRouter";

    public QliveMsgRouter(IEvaluateJsListener listener) {
        super(listener);
    }

    @Override
    public void handleAction(InteractiveAction action) {
        super.handleAction(action);
        String method = action.getHead().getMethod();
        switch (method) {
            case "registerRender":
                // The cast expects RegistRenderParams and throws ClassCastException otherwise; a
                // second registration replaces the first.
                TCICManager.getInstance().getConfig().qliveRenderCallback = (RegistRenderParams) action.getParams();
                break;
            default:
                Logger.w(TAG, "handleAction", method, -2, "not support action");
                break;
        }
    }
}
