package com.tencent.tcic.core.model.params.custom;

public class CustomMsgParams {
    public String callback;

    public String tcic000O00000Oo() {
        return callback;
    }
}
