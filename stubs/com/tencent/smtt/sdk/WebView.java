/* Stand-in for the X5 engine's WebView: Android's own WebView under the X5 name. */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.net.Uri;

public class WebView extends android.webkit.WebView {
    public WebView(Context context) {
        super(context);
    }

    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public boolean onShowFileChooser(android.webkit.WebView view, android.webkit.ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                return client.onShowFileChooser(WebView.this, callback::onReceiveValue, new WebChromeClient.FileChooserParams() {
                });
            }
        });
    }
}
