// Stand-in for the Baijiayun download SDK (not served): a task's events, on the main thread.
package com.baijiayun.download;

import com.baijiayun.network.HttpException;

public abstract class DownloadListener {
    public void onProgress(DownloadTask task) {
    }

    public void onError(DownloadTask task, HttpException e) {
    }

    public void onPaused(DownloadTask task) {
    }

    public void onStarted(DownloadTask task) {
    }

    public void onFinish(DownloadTask task) {
    }

    public void onDeleted(DownloadTask task) {
    }
}
