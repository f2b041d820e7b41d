package com.tencent.tcic.core.model.params.os;

public class GetClassInfoParams {
    public int sdkAppId;
    public String webSdkVersion;

    public int tcic000O00000o0() {
        return sdkAppId;
    }

    public String tcic000O00000oO() {
        return webSdkVersion;
    }
}
