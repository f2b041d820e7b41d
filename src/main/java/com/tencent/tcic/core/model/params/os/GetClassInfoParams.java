/*
 * Params of os.onGetClassInfo: the page's app id and its web SDK version.
 */
package com.tencent.tcic.core.model.params.os;

public class GetClassInfoParams {
    public int sdkAppId;
    public String webSdkVersion;

    public int getSdkAppId() {
        return sdkAppId;
    }

    public String getWebSdkVersion() {
        return webSdkVersion;
    }
}
