package com.tencent.tcic.core.model.params.os;

public class RegistMsgRecvFuncParams {
    public String func;

    public String tcic0000O000000o() {
        return func;
    }
}
