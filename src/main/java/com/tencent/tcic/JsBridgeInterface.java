/*
 * Exposes one method, sendChannel, to the page's JavaScript and forwards each message to a
 * JsBridge; release empties the bridge's routers so later messages are dropped.
 */
package com.tencent.tcic;

import android.webkit.JavascriptInterface;

import com.tencent.tcic.core.IEvaluateJsListener;
import com.tencent.tcic.core.ITCICClassEventListener;

public class JsBridgeInterface {
    public final JsBridge bridge;

    public JsBridgeInterface(IEvaluateJsListener listener, ITCICClassEventListener classEventListener) {
        bridge = new JsBridge(listener, classEventListener);
    }

    @JavascriptInterface
    public void sendChannel(String data) {
        bridge.dispatch(data);
    }

    public void release() {
        bridge.clear();
    }
}
