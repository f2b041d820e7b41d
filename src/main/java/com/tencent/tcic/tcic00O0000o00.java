package com.tencent.tcic;

import com.tencent.tcic.common.log.Logger;
import com.tencent.tcic.core.IEvaluateJsListener;
import com.tencent.tcic.core.model.InteractiveAction;

/**
 * Router of the page's "trtc" module: no command of it is served, each is answered as not supported.
 */
public class tcic00O0000o00 extends BaseJsMsgRouter {
    public static final String TAG = "TCIC_trtcMsgRouter";

    public tcic00O0000o00(IEvaluateJsListener listener) {
        super(listener);
    }

    @Override
    public void handleAction(InteractiveAction action) {
        super.handleAction(action);
        Logger.w(TAG, "handleAction", action.tcic0000O000000o().tcic0000O000000o(), -2, "not support action");
    }
}
