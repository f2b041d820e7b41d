/*
 * Implementers need to write only onSuccess and onError; onProgress is optional and does nothing
 * by default.
 */
package com.syvonix.lib.applet.interfaces;

/**
 * Result of an SDK call: one success or one error, with progress reports before it.
 */
public interface FinCallback<T> {
    void onSuccess(T result);

    void onError(int code, String error);

    default void onProgress(int status, String info) {
    }
}
