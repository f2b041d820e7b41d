/*
 * Reports a result on success, or on error the request, a code and a message.
 */
package com.tencent.tcic.common.callback;

public interface Callback<T> {
    void onSuccess(T result);

    void onError(String request, int code, String msg);
}
