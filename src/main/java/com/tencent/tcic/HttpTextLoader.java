/*
 * Turns the callback-based HttpHandler GET into a blocking call. fetchUrl sends the request, parks
 * the caller on lock for up to WAIT_TIMEOUT_MS, then returns what the success callback stored in
 * result, or null. The pending field ties each callback to the current request, so a reply for an
 * older request is dropped. Downloads and MD5 hashing go straight to HttpHandler and FileUtils.
 */
package com.tencent.tcic;

import android.util.Log;

import com.tencent.tcic.common.callback.Callback;
import com.tencent.tcic.common.callback.ProgressCallback;
import com.tencent.tcic.common.http.HttpHandler;
import com.tencent.tcic.common.http.HttpRequest;
import com.tencent.tcic.util.FileUtils;

public class HttpTextLoader {

    public static final int WAIT_TIMEOUT_MS = 2000;
    public static final HttpTextLoader INSTANCE = new HttpTextLoader();
    public static final String TAG = HttpTextLoader.class.getSimpleName();
    public String result;
    public Object lock = new Object();
    /**
     * Request whose reply fetchUrl is waiting for; null when no fetch is in progress.
     */
    private HttpRequest pending;

    /**
     * Synchronized, so only one fetch runs at a time and result and pending belong to that one
     * caller.
     */
    public synchronized String fetchUrl(String url) {
        final HttpRequest mRequest = new HttpRequest();
        mRequest.setUrl(url);
        synchronized (lock) {
            // Clearing result first makes a timeout or error return null rather than an earlier
            // reply.
            result = null;
            pending = mRequest;
        }
        HttpHandler.getInstance().sendGetRequest(mRequest, new Callback<String>() {
            @Override
            public void onSuccess(String info) {
                synchronized (lock) {
                    // A reply whose request is no longer pending, such as one arriving after its
                    // fetch timed out, is ignored.
                    if (pending != mRequest) {
                        return;
                    }
                    result = info;
                }
                HttpTextLoader.this.notifyLock();
            }

            @Override
            public void onError(String message, int code, String des) {
                if (pending == mRequest) {
                    notifyLock();
                }
            }
        });
        // Returns once a callback notifies lock, or after 2000 ms at most.
        waitForResult();
        synchronized (lock) {
            pending = null;
            return result;
        }
    }

    public String getFileMd5(String path) {
        return FileUtils.getFileMd5ToString(path);
    }

    public void download(String url, String path, ProgressCallback<String> listener, boolean isResume) {
        HttpRequest mRequest = new HttpRequest();
        mRequest.setUrl(url);
        HttpHandler.getInstance().downloadFile(url, path, listener, isResume);
    }

    private void waitLock(int timeoutMs) {
        long st = System.currentTimeMillis();
        synchronized (lock) {
            try {
                lock.wait(timeoutMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (System.currentTimeMillis() - st > 1000) {
            Log.e(TAG, " wait too long");
        }
    }

    private void waitForResult() {
        waitLock(WAIT_TIMEOUT_MS);
    }

    private void notifyLock() {
        synchronized (lock) {
            try {
                lock.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
