/*
 * Reports progress, download completion, install completion and errors of an install.
 */
package com.tencent.tcic.tbs.listener;

public interface TbsInstallListener {
    void onDownloadFinish();

    void onError(int code, String message);

    void onInstallFinish();

    void onProgress(int progress, int max);
}
