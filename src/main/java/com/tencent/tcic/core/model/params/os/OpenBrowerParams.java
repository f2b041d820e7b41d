/*
 * Params of os.openOSBrowser: the address to open.
 */
package com.tencent.tcic.core.model.params.os;

public class OpenBrowerParams {
    public String url;

    public String getUrl() {
        return url;
    }
}
