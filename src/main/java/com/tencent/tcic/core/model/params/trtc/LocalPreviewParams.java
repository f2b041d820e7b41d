/*
 * Params of trtc.setLocalPreviewParams: the local view's fill mode.
 */
package com.tencent.tcic.core.model.params.trtc;

public class LocalPreviewParams {
    public int fillMode;

    public int getFillMode() {
        return fillMode;
    }
}
