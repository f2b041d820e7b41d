/*
 * Receives page actions for the tcicui module, passes each one to BaseJsMsgRouter first, then
 * dispatches on the method name from the action head. registerRender saves the params in the
 * shared config's renderCallback, replacing any earlier registration. Other methods log a warning
 * with code -2 and change nothing.
 */
package com.tencent.tcic;

import com.tencent.tcic.common.log.Logger;
import com.tencent.tcic.core.IEvaluateJsListener;
import com.tencent.tcic.core.ITCICClassEventListener;
import com.tencent.tcic.core.model.InteractiveAction;
import com.tencent.tcic.core.model.params.ui.RegistRenderParams;

/**
 * Router of the page's "tcicui" module: it keeps the page's render registration, the functions
 * told when a video view comes and goes; any other command is not supported.
 */
public class TCICUIMsgRouter extends BaseJsMsgRouter {
    public static final String TAG = "TCICUIMsgRouter";

    public TCICUIMsgRouter(IEvaluateJsListener listener, ITCICClassEventListener classEventListener) {
        super(listener, classEventListener);
    }

    @Override
    public void handleAction(InteractiveAction action) {
        super.handleAction(action);
        String method = action.getHead().getMethod();
        switch (method) {
            case "registerRender":
                // The cast requires RegistRenderParams and throws ClassCastException otherwise; a
                // null method name would already throw NullPointerException at the string switch.
                TCICManager.getInstance().getConfig().renderCallback = (RegistRenderParams) action.getParams();
                break;
            default:
                Logger.w(TAG, "handleAction", method, -2, "not support action");
                break;
        }
    }
}
