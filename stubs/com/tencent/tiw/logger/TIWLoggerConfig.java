/* Stand-in for the TIW logger's configuration: the fields the classroom fills in. */
package com.tencent.tiw.logger;

public class TIWLoggerConfig {
    public int enterId;
    public int sdkAppId;
    public int roomId;
    public String userId;
    public String nativeSdkVersion;
    public String webSdkVersion;
    public String business;
    public String fileDir;

    @Override
    public String toString() {
        return business + " " + sdkAppId + "/" + enterId + "/" + roomId + "/" + userId + " native " + nativeSdkVersion
                + " web " + webSdkVersion + " in " + fileDir;
    }
}
