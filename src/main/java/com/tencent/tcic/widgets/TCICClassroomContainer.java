/*
 * Builds and hosts the classroom WebView, and serves both as the JS evaluator and as the event
 * listener the bridge calls back into. initContainer must run first: it registers this container
 * with the manager, configures the WebView and its file chooser, attaches the bridge, registers
 * the video factory, listens for local sendMsgToWebView broadcasts and loads the class address.
 * The page registers function names through the listener methods, and evaluateJs later calls those
 * functions on the main thread. Detaching from the window unregisters the receiver and releases
 * the bridge.
 */
package com.tencent.tcic.widgets;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.tcic.EmbeddedWidgetClientFactory;
import com.tencent.tcic.JsBridgeInterface;
import com.tencent.tcic.TCICClassConfig;
import com.tencent.tcic.TCICConstants;
import com.tencent.tcic.TCICEventListener;
import com.tencent.tcic.TCICInitProvider;
import com.tencent.tcic.TCICManager;
import com.tencent.tcic.common.log.Logger;
import com.tencent.tcic.core.IEvaluateJsListener;
import com.tencent.tcic.core.ITCICClassEventListener;
import com.tencent.tcic.core.model.InteractiveAction;
import com.tencent.tcic.WebViewLogSwitch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The classroom page in a WebView, with the JS bridge ("TCICJSBridge.sendChannel") joined to it
 * and the factory of its video elements registered. It runs the replies and the page's requests
 * to the screen.
 */
public class TCICClassroomContainer extends FrameLayout implements IEvaluateJsListener, ITCICClassEventListener {
    public static final String TAG = "TCICClassroomContainer";
    public static final String BRIDGE_NAME = "TCICJSBridge";

    public WebView webView;
    public JsBridgeInterface jsBridge;
    public OnUploadSysPicListener sysFileListener;
    /**
     * These hold page function names registered through onRegistCustomRecvCb and
     * onRegistMsgRecvFunc. Empty means nothing is registered yet, and messages that arrive before
     * registration are dropped.
     */
    public String customRecvCb = "";
    public String msgRecvFunc = "";

    /**
     * Calls the page's registered receiver with a JSON object, for example
     * f({"webId":"w1","message":"hi"}). A missing extra leaves its key out, because JSONObject.put
     * with null removes the key.
     */
    public final BroadcastReceiver msgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.isEmpty(msgRecvFunc)) {
                return;
            }
            try {
                JSONObject msg = new JSONObject();
                msg.put("webId", intent.getStringExtra("webId"));
                msg.put("message", intent.getStringExtra("message"));
                evaluateJs(msgRecvFunc + "(" + msg + ")");
            } catch (JSONException e) {
                Logger.e(TAG, "sendMsgToWebView", e.toString());
            }
        }
    };

    public TCICClassroomContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initContainer(Activity activity, TCICClassConfig config) {
        TCICManager.getInstance().setClassroomContainer(this);
        webView = new WebView(activity);
        // JavaScript must be enabled for the bridge calls and evaluateJs to work at all.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Without a listener, the chooser request is declined by returning false.
                return sysFileListener != null && sysFileListener.onShowFileChooser(view, callback, params);
            }
        });
        // The bridge is added before loadUrl, so the page can find it from its first script.
        jsBridge = new JsBridgeInterface(this, this);
        webView.addJavascriptInterface(jsBridge, BRIDGE_NAME);
        webView.getX5WebViewExtension().registerEmbeddedWidget(new String[]{"tcic-video"}, new EmbeddedWidgetClientFactory());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Paired with the unregister in onDetachedFromWindow; without that, the receiver would
        // keep calling into a detached view.
        LocalBroadcastManager.getInstance(activity).registerReceiver(msgReceiver, new IntentFilter("sendMsgToWebView"));
        // The class identity and token go into the query under the keys from TCICConstants, and
        // Uri.Builder encodes each value.
        Uri url = Uri.parse(TCICWebViewManager.getInstance().getUrl(config.getCoreEnv(), config.getCoreVersion()))
                .buildUpon()
                .appendQueryParameter(TCICConstants.SCHOOL_ID, String.valueOf(config.getSchoolId()))
                .appendQueryParameter(TCICConstants.CLASS_ID, String.valueOf(config.getClassId()))
                .appendQueryParameter(TCICConstants.USER_ID, config.getUserId())
                .appendQueryParameter(TCICConstants.TOKEN, config.token)
                .appendQueryParameter(TCICConstants.DEVICE_TYPE, TCICInitProvider.deviceType)
                .build();
        // Only the address without its query is logged, so the ids and the token do not appear in
        // the log line.
        Logger.i(TAG, "initContainer", url.buildUpon().clearQuery().build().toString());
        webView.loadUrl(url.toString());
    }

    public void setOnWebViewSysFileListener(OnUploadSysPicListener listener) {
        this.sysFileListener = listener;
    }

    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    public void onBackPressed() {
        // Back moves only within the page history; on the first page nothing happens here, and the
        // caller decides whether to leave.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(msgReceiver);
        if (jsBridge != null) {
            jsBridge.release();
        }
    }

    @Override
    public void evaluateJs(String js) {
        // Scripts are logged at debug level only when WebViewLogSwitch is on.
        if (WebViewLogSwitch.enabled) {
            Logger.d(TAG, "evaluateJs", js);
        }
        // WebView calls must run on the main thread, so calls from bridge or broadcast threads are
        // posted there. The null check covers a view that has not been built yet.
        TCICManager.getInstance().runOnMainThread(() -> {
            if (webView != null) {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Hands the host's message to the page's registered receiver, as a JS string.
     */
    public void sendCustomMessage(String data) {
        if (TextUtils.isEmpty(customRecvCb)) {
            Logger.e(TAG, "sendCustomMessage", data, -1, "custom receive callback not registered");
            return;
        }
        // JSONObject.quote turns data into a quoted JS string literal, so quotes inside the
        // message cannot break the call; for example, data hi gives recv("hi").
        evaluateJs(customRecvCb + "(" + JSONObject.quote(data) + ")");
    }

    /**
     * Copies the manager's listeners into a fresh list, skipping cleared weak references, so each
     * callback loop runs over a snapshot.
     */
    private ArrayList<TCICEventListener> listeners() {
        ArrayList<TCICEventListener> listeners = new ArrayList<>();
        for (WeakReference<TCICEventListener> reference : TCICManager.getInstance().getTCICEventListeners()) {
            if (reference.get() != null) {
                listeners.add(reference.get());
            }
        }
        return listeners;
    }

    @Override
    public void onRegistCustomRecvCb(String callbackName) {
        customRecvCb = callbackName;
    }

    @Override
    public void onCustomMessageReceive(String message) {
        for (TCICEventListener listener : listeners()) {
            listener.onRecvCustomMessage(message);
        }
    }

    @Override
    public void onRegistMsgRecvFunc(String funcName) {
        msgRecvFunc = funcName;
    }

    @Override
    public void closeWebView() {
        for (TCICEventListener listener : listeners()) {
            listener.onClassExited();
        }
    }

    @Override
    public void closeSplashView() {
        Logger.i(TAG, "closeSplashView");
    }

    @Override
    public void onPageFinished() {
        // Marks the page as loaded in the shared Config; Config.reset clears the flag for the next
        // class.
        TCICManager.getInstance().getConfig().pageFinished = true;
    }

    @Override
    public void onSaveSnapShot(InteractiveAction action) {
        notSupported(action);
    }

    @Override
    public void onOpenSystemAlert(InteractiveAction action) {
        notSupported(action);
    }

    @Override
    public void onSaveFinishedResult(InteractiveAction action) {
        notSupported(action);
    }

    @Override
    public void onKeyBoardEventRegistered(InteractiveAction action) {
        notSupported(action);
    }

    @Override
    public void openSubWebView(InteractiveAction action) {
        notSupported(action);
    }

    /**
     * Unhandled actions are only logged as warnings with code -2, and no reply is sent to the
     * page.
     */
    private void notSupported(InteractiveAction action) {
        Logger.w(TAG, "handleAction", action.getHead().getMethod(), -2, "not support action");
    }
}
