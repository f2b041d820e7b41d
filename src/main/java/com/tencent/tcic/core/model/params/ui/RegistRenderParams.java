/*
 * Params of both tcicui.registerRender and qlive.registerRender. Config keeps one instance for
 * each, and Gson fills the two names from the page's callback and removeCallback keys.
 */
package com.tencent.tcic.core.model.params.ui;

/**
 * The page's functions told when a native video view is added or removed.
 */
public class RegistRenderParams {
    public String callback;
    public String removeCallback;

    public String getCallbackName() {
        return callback;
    }

    public String getRemoveCallbackName() {
        return removeCallback;
    }

    @Override
    public String toString() {
        return "RegistRenderParams{" + callback + ", " + removeCallback + "}";
    }
}
