/*
 * A callback with an empty onProgress, so subclasses implement only success and error.
 */
package com.syvonix.lib.applet.modules.callback;

import com.syvonix.lib.applet.interfaces.FinCallback;

/**
 * A FinCallback that needs only onSuccess and onError.
 */
public abstract class FinSimpleCallback<T> implements FinCallback<T> {
    @Override
    public void onProgress(int status, String info) {
    }
}
