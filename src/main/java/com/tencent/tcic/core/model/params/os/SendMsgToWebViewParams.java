package com.tencent.tcic.core.model.params.os;

public class SendMsgToWebViewParams {
    public String webId;
    public String message;

    public String tcic000O00000o0() {
        return webId;
    }

    public String tcic000O00000Oo() {
        return message;
    }
}
