/*
 * Stand-in for the X5 engine's WebView: Android's own WebView under the X5 name. Its extension
 * keeps the widget factories registered per tag; with no X5 core nothing asks them for a widget.
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.net.Uri;

import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClientFactory;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;

import java.util.HashMap;
import java.util.Map;

public class WebView extends android.webkit.WebView {
    public final Map<String, IEmbeddedWidgetClientFactory> embeddedWidgetFactories = new HashMap<>();

    public WebView(Context context) {
        super(context);
    }

    public IX5WebViewExtension getX5WebViewExtension() {
        // Never null here; the engine gives null when its X5 core isn't loaded, and callers read
        // that as no X5.
        return (tagNames, factory) -> {
            for (String tagName : tagNames) {
                embeddedWidgetFactories.put(tagName, factory);
            }
            return true;
        };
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
