package com.tencent.tcic.core.model.params.os;

public class RotateDeviceParams {
    public int type;

    public int tcic0000O000000o() {
        return type;
    }
}
