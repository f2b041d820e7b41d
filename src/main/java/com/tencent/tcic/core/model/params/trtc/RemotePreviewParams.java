/*
 * Params of trtc.setRemotePreviewParams, filled by Gson from the page's JSON; a missing number
 * stays 0.
 */
package com.tencent.tcic.core.model.params.trtc;

/**
 * The fill mode of one user's stream, as the page names it: {"userId","viewType","fillMode"}.
 */
public class RemotePreviewParams {
    public String userId;
    public int viewType;
    public int fillMode;

    public int getFillMode() {
        return fillMode;
    }
}
