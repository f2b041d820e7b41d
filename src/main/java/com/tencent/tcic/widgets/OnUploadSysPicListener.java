/*
 * Implemented by the host to pick files for the page. The container forwards onShowFileChooser to
 * it, and a return of false leaves the request unhandled.
 */
package com.tencent.tcic.widgets;

import android.net.Uri;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * Answers the page's file input with a picture from the system.
 */
public interface OnUploadSysPicListener {
    boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback,
                              WebChromeClient.FileChooserParams fileChooserParams);

    void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture);
}
