/* Stand-in for the X5 engine's WebChromeClient; WebView hands Android's chooser calls to it. */
package com.tencent.smtt.sdk;

import android.net.Uri;

public class WebChromeClient {
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        return false;
    }

    public abstract static class FileChooserParams {
    }
}
