/*
 * Routes trtc actions from the page once BaseJsMsgRouter has seen them. setLocalPreviewParams
 * replaces the single local preview entry in VideoManager, and setRemotePreviewParams adds or
 * replaces the entry for one user and view type. Any other method logs a warning with code -2.
 * Each cast throws ClassCastException if the params are of another type.
 */
package com.tencent.tcic;

import com.tencent.tcic.common.log.Logger;
import com.tencent.tcic.core.IEvaluateJsListener;
import com.tencent.tcic.core.model.InteractiveAction;
import com.tencent.tcic.core.model.params.trtc.LocalPreviewParams;
import com.tencent.tcic.core.model.params.trtc.RemotePreviewParams;

/**
 * Router of the page's "trtc" module: it keeps the page's local and remote preview parameters,
 * which the render views read; any other command is not supported (TRTC itself is outside code).
 */
public class TrtcMsgRouter extends BaseJsMsgRouter {
    public static final String TAG = "TCIC_trtcMsgRouter";

    public TrtcMsgRouter(IEvaluateJsListener listener) {
        super(listener);
    }

    @Override
    public void handleAction(InteractiveAction action) {
        super.handleAction(action);
        String method = action.getHead().getMethod();
        switch (method) {
            case "setLocalPreviewParams":
                TCICManager.getInstance().getVideoManager().localPreviewParams = (LocalPreviewParams) action.getParams();
                break;
            case "setRemotePreviewParams":
                // Remote entries are kept per key, so params for several users and streams exist
                // side by side.
                TCICManager.getInstance().getVideoManager().setRemotePreviewParams((RemotePreviewParams) action.getParams());
                break;
            default:
                Logger.w(TAG, "handleAction", method, -2, "not support action");
                break;
        }
    }
}
