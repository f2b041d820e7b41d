/* Stand-in for the X5 WebView's extension: registers the factory of same-layer widgets for tags. */
package com.tencent.smtt.export.external.extension.interfaces;

import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClientFactory;

public interface IX5WebViewExtension {
    boolean registerEmbeddedWidget(String[] tagNames, IEmbeddedWidgetClientFactory factory);
}
