/*
 * Builds the page address from a base, a version and an env. On request, it creates a fresh
 * WebView on the main thread and loads that address into it ahead of use.
 */
package com.tencent.tcic.widgets;

import android.content.Context;

import com.tencent.smtt.sdk.WebView;
import com.tencent.tcic.TCICConstants;
import com.tencent.tcic.TCICManager;

/**
 * Builds the classroom page's address and keeps a WebView loaded ahead with the current page.
 */
public class TCICWebViewManager {
    public static final TCICWebViewManager INSTANCE = new TCICWebViewManager();
    public WebView prepareView;

    public static TCICWebViewManager getInstance() {
        return INSTANCE;
    }

    /**
     * For example env "test", version "latest": https://class.qcloudclass.com/latest/?env=test.
     */
    public String getUrl(String env, String version) {
        // A null env becomes an empty value, so the query always carries the env key.
        return TCICConstants.RELEASE_URL + version + "/?" + TCICConstants.ENV + "=" + (env == null ? "" : env);
    }

    public void reloadPrepareView(Context context, String env, String version) {
        TCICManager.getInstance().runOnMainThread(() -> {
            // Each reload replaces prepareView with a new view, and the old one is no longer
            // referenced here.
            prepareView = new WebView(context);
            prepareView.loadUrl(getUrl(env, version));
        });
    }
}
