package com.tencent.tcic;

import com.tencent.tcic.common.log.Logger;
import com.tencent.tcic.core.IEvaluateJsListener;
import com.tencent.tcic.core.ITCICClassEventListener;
import com.tencent.tcic.core.model.InteractiveAction;

/**
 * Router of the page's "tcicui" module: no command of it is served, each is answered as not
 * supported.
 */
public class tcic00O0000o0 extends BaseJsMsgRouter {
    public static final String TAG = "TCICUIMsgRouter";

    public tcic00O0000o0(IEvaluateJsListener listener, ITCICClassEventListener classEventListener) {
        super(listener, classEventListener);
    }

    @Override
    public void handleAction(InteractiveAction action) {
        super.handleAction(action);
        Logger.w(TAG, "handleAction", action.tcic0000O000000o().tcic0000O000000o(), -2, "not support action");
    }
}
