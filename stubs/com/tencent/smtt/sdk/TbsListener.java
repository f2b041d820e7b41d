/* Stand-in for the X5 engine's install listener. */
package com.tencent.smtt.sdk;

public interface TbsListener {
    interface ErrorCode {
        int INSTALL_SUCCESS = 200;
    }

    void onDownloadFinish(int code);

    void onInstallFinish(int code);

    void onDownloadProgress(int progress);
}
