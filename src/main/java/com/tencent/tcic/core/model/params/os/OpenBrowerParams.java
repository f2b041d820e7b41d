package com.tencent.tcic.core.model.params.os;

public class OpenBrowerParams {
    public String url;

    public String tcic0000O000000o() {
        return url;
    }
}
