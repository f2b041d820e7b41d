package com.tencent.tcic.core.model.params.os;

public class PageFinishedParams {
    public String webId;

    public String tcic0000O000000o() {
        return webId;
    }
}
