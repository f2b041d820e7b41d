/*
 * Adds progress counts, as progress out of total, to Callback's success and error reports.
 */
package com.tencent.tcic.common.callback;

public interface ProgressCallback<T> extends Callback<T> {
    void onProgress(int progress, int total);
}
