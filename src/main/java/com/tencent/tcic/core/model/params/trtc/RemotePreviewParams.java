package com.tencent.tcic.core.model.params.trtc;

public class RemotePreviewParams {
    public int fillMode;

    public int getFillMode() {
        return fillMode;
    }
}
