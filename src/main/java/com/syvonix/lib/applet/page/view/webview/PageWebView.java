/*
 * WebView for a mini-app page that preloads the page's view HTML with injected scripts and adjusts
 * how touches are delivered while the soft keyboard is held. preLoadViewHtml reads view.html or
 * view-lazy.html either synchronously through stream loading or on an AsyncTask, passes it through
 * injectJsToHtml, and loads it against a file base URL. The DOM and readiness flags are only
 * stored here and are set from outside. In hold-keyboard mode dispatchTouchEvent swallows each
 * down, then either replays it once the finger moves past the touch slop or turns a still tap into
 * synthetic events sent straight to the inner view. onTouchEvent lets the first TouchHandler that
 * accepts a down own the rest of that gesture.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.internal.app.Md5Checker;
import com.syvonix.lib.applet.jsbridge.PageJSBridge;
import com.syvonix.lib.applet.jsbridge.module.channel.bridge.JsBridgeNameProvider;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.service.PageCountScripts;
import com.syvonix.lib.applet.stream.load.StreamLoadManager;
import com.syvonix.lib.applet.utils.FileUtils;
import com.syvonix.lib.applet.utils.KeyboardUtils;
import com.syvonix.lib.applet.utils.StreamLoadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Page view WebView;
 */
public class PageWebView extends FinWebView {

    /**
     * Asked in order on each down; the first to accept becomes activeTouchHandler.
     */
    private final List<TouchHandler> touchHandlers = new ArrayList<>();

    public Host host;

    private boolean viewHtmlPreLoaded;       // view.html是否预加载过
    private boolean viewReady;              // view层就绪
    private boolean domReady;
    private boolean domContentLoaded;

    private final float touchSlop;
    private float touchDownY;
    /**
     * Set on a down by the accepting handler and cleared on up or cancel; it receives the moves in
     * between.
     */
    private TouchHandler activeTouchHandler = null;
    /**
     * touchMoved records a vertical move of at least touchSlop since the last down;
     * pendingTouchDown marks a swallowed down that has not been replayed yet.
     */
    private boolean touchMoved = false;
    private boolean pendingTouchDown = false;
    private final PageJSBridge pageJSBridge;
    /**
     * Three states: null lets touches pass normally; TRUE or FALSE swallows downs, and FALSE also
     * ends the mode on the next up.
     */
    private Boolean holdKeyboard;
    /**
     * Down time shared by the synthetic events while they are being sent; 0 otherwise.
     */
    private long syntheticDownTime;
    private DomListener domListener;
    private PassivityTouchListener passivityListener;

    public PageWebView(Host host) {
        super(host.getActivity(), host.getFinAppConfig(), host.isComponent(), host.getFinAppInfo().isDisableTbs());
        this.host = host;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        pageJSBridge = new PageJSBridge(this);
        setJSBridge(host, pageJSBridge);
        // Returning false leaves each event to the inner view; the listener only lets this class's
        // onTouchEvent and its handlers see the inner view's touches.
        getInnerView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onTouchEvent(event);
                return false;
            }
        });
    }

    /**
     * Clears holdKeyboard to null, so the swallow-and-replay mode ends.
     */
    private void focusAndHideKeyboard() {
        holdKeyboard = null;
        View innerView = getInnerView();
        innerView.setFocusable(true);
        innerView.setFocusableInTouchMode(true);
        innerView.requestFocus();
        KeyboardUtils.hideSoftInput(getContext(), null);
    }

    public boolean isDomContentLoaded() {
        return domContentLoaded;
    }

    public boolean isDomReady() {
        return domReady;
    }

    public boolean isViewHtmlPreLoaded() {
        return viewHtmlPreLoaded;
    }

    public boolean isViewReady() {
        return viewReady;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (passivityListener != null) {
            passivityListener.onDispatchTouch(event);
        }

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = event.getY();
                touchMoved = false;
                pendingTouchDown = false;
                // In hold mode the down is consumed here and never reaches the superclass, so the
                // page sees it only when a move replays it or an up becomes a synthetic tap.
                if (holdKeyboard != null) {
                    pendingTouchDown = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (holdKeyboard != null) {
                    // FALSE ends hold mode at the first up by restoring focus and hiding the
                    // keyboard; TRUE keeps the mode for later taps.
                    if (holdKeyboard == Boolean.FALSE) {
                        focusAndHideKeyboard();
                    }
                    // A still tap is replayed to the inner view at the up position, since its real
                    // down was swallowed.
                    if (!touchMoved) {
                        dispatchSyntheticTouch(event);
                    }
                    touchMoved = false;
                    pendingTouchDown = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Uses >=, so with a slop of 24 px and a down at y=100, a move to y=124 counts as
                // a drag and one to y=123 does not.
                if (Math.abs(event.getY() - touchDownY) >= touchSlop) {
                    touchMoved = true;
                    if (pendingTouchDown) {
                        focusAndHideKeyboard();
                        // This re-enters dispatchTouchEvent, which resets touchDownY and
                        // touchMoved. The next line keeps pendingTouchDown cleared.
                        dispatchTouchAction(event, MotionEvent.ACTION_DOWN);
                        pendingTouchDown = false;
                    }
                }
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    public PageJSBridge getPageJSBridge() {
        return pageJSBridge;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (passivityListener != null) {
            passivityListener.onInterceptTouch(event);
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (passivityListener != null) {
            passivityListener.onTouchEvent(event);
        }
        // Synthetic taps bypass the touch handlers, so they can neither start nor end a handler's
        // gesture.
        if (isSyntheticTouch(event)) {
            return super.onTouchEvent(event);
        }

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                for (TouchHandler touchHandler : touchHandlers) {
                    // Only the first accepting handler in list order gets the gesture; later ones
                    // are not asked.
                    if (touchHandler.shouldStartTouch(event)) {
                        activeTouchHandler = touchHandler;
                        touchHandler.onTouchEvent(event);
                        break;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (activeTouchHandler != null) {
                    activeTouchHandler.onTouchEvent(event);
                    activeTouchHandler = null;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (activeTouchHandler != null) {
                    // A handler that consumes a move keeps it from the superclass; an unconsumed
                    // move still reaches the WebView.
                    if (activeTouchHandler.onTouchEvent(event)) {
                        return true;
                    }
                }
                break;
            }
        }

        return super.onTouchEvent(event);
    }

    public void setDomContentLoaded(boolean domContentLoaded) {
        // The listener is notified on every call, including when the flag is set to false.
        this.domContentLoaded = domContentLoaded;
        if (this.domListener != null) {
            this.domListener.onDomContentLoaded();
        }
    }

    public void setDomReady(boolean domReady) {
        this.domReady = domReady;
    }

    public void setHoldKeyboard(Boolean holdKeyboard) {
        this.holdKeyboard = holdKeyboard;
        View innerView = getInnerView();
        // Any non-null value makes the inner view unfocusable, so taps in hold mode do not move
        // focus; null restores focusability.
        if (holdKeyboard == Boolean.TRUE || holdKeyboard == Boolean.FALSE) {
            innerView.setFocusable(false);
            innerView.setFocusableInTouchMode(false);
        } else {
            innerView.setFocusable(true);
            innerView.setFocusableInTouchMode(true);
        }
    }

    public void setOnDomListener(DomListener domListener) {
        this.domListener = domListener;
    }

    public void setOnPassivityTouchListener(PassivityTouchListener passivityListener) {
        this.passivityListener = passivityListener;
    }

    public void setViewReady(boolean viewReady) {
        this.viewReady = viewReady;
    }

    /**
     * Synchronous path used when stream loading is enabled. The flag is set only after a
     * successful load, so a null read leaves preloading open for a later call.
     */
    private void loadLocalViewHtml(File sourceDir, String suffix, String baseUrl) {
        String path = sourceDir.getAbsolutePath();
        StreamLoadManager.prepare();
        byte[] bytes = StreamLoadUtils.readSourceBytes(host, suffix, path);
        if (bytes == null) return;
        String view = new String(bytes);
        String html = injectJsToHtml(view, null, null);
        loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
        viewHtmlPreLoaded = true;
    }

    public void preLoadViewHtml(File sourceDir) {
        FLog.d(tag(), "preLoadViewHtmlWhenSubPackagesLoad sourceDir: " + sourceDir);

        // Preloading runs at most once per view, because both the sync and async paths set
        // viewHtmlPreLoaded.
        if (viewHtmlPreLoaded) {
            FLog.d(tag(), "preLoadViewHtmlWhenSubPackagesLoad isViewHtmlPreLoadedWhenSubPackagesLoad is already true");
            return;
        }

        if (sourceDir == null) {
            return;
        }

        FinAppInfo finAppInfo = host.getFinAppInfo();

        boolean localSource = StreamLoadManager.isStreamLoadEnabled(host.getAppId());
        // Any other client is replaced by a new OverrideWebViewClient with no listener; an
        // OverrideWebViewClient already in place is kept.
        if ((localSource || StreamLoadUtils.isFrameworkCached(finAppInfo, host.getActivity())) &&
                !(getWebViewClient() instanceof OverrideWebViewClient)) {
            // 需要能拦截本地资源请求的 WebViewClient
            FLog.d(tag(), "webViewClient is not set");
            setWebViewClient(new OverrideWebViewClient(host, null));
        }

        String fileUri = FileUtils.toUriString(sourceDir);
        // The trailing separator makes relative references in the HTML resolve inside sourceDir.
        String baseUrl = fileUri + File.separator;

        String suffix = (finAppInfo.isLazyLoading() ? "view-lazy.html" : "view.html");
        if (localSource) {
            loadLocalViewHtml(sourceDir, suffix, baseUrl);
        } else {
            preLoadViewHtmlAsync(sourceDir, suffix, baseUrl);
        }
    }

    private void dispatchSyntheticTouch(MotionEvent event) {
        // All three events share one down time, stored so isSyntheticTouch can recognise them, and
        // the field is reset to 0 afterwards. The cancel after the up closes the gesture in the
        // inner view.
        long eventTime = syntheticDownTime = SystemClock.currentThreadTimeMillis();
        float x = event.getX();
        float y = event.getY();
        sendInnerViewMotionEvent(eventTime, MotionEvent.ACTION_DOWN, x, y);
        sendInnerViewMotionEvent(eventTime, MotionEvent.ACTION_UP, x, y);
        sendInnerViewMotionEvent(eventTime, MotionEvent.ACTION_CANCEL, x, y);
        syntheticDownTime = 0;
    }

    /**
     * If any step throws, returns the HTML unchanged, so the page still loads without the injected
     * scripts; both preload paths pass null for appInfo and startParams.
     */
    public String injectJsToHtml(String html, JSONObject appInfo, JSONObject startParams) {
        try {
            FinAppConfig finAppConfig = host.getFinAppConfig();
            String webViewJsBridgeName = JsBridgeNameProvider.getBridgeName(this);
            boolean isMd5Open = Md5Checker.isMd5Open(getContext(), finAppConfig, host.getFinAppInfo());
            return PageCountScripts.inject(host.getActivity(), html,
                    finAppConfig.getUiConfig().isUseNativeLiveComponent(),
                    webViewJsBridgeName,
                    finAppConfig.getPageCountLimit(),
                    isMd5Open,
                    host.getStartInfo().getStartParams(), host.getAppConfig(),
                    appInfo, startParams);
        } catch (Exception e) {
            e.printStackTrace();
            FLog.e(tag(), "injectJSToHTML error", e);
            return html;
        }
    }

    private void preLoadViewHtmlAsync(File sourceDir, String suffix, String baseUrl) {
        final File contentFile = new File(sourceDir, suffix);
        if (!contentFile.exists()) {
            FLog.d(tag(), "preLoadViewHtmlWhenSubPackagesLoad contentFile doesn't exist");
            return;
        }

        // Set before the file is read, so a second call while the task runs returns early.
        viewHtmlPreLoaded = true;

        FLog.d(tag(), "preLoadViewHtmlWhenSubPackagesLoad isViewHtmlPreLoadedWhenSubPackagesLoad is true");

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // Reads the file off the main thread; onPostExecute then injects the scripts and
                // loads the page on the main thread.
                return FileUtils.readFileToString(contentFile);
            }

            @Override
            protected void onPostExecute(String view) {
                String html = injectJsToHtml(view, null, null);
                loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Used to replay a swallowed down through this view's own dispatchTouchEvent, not straight to
     * the inner view.
     */
    private void dispatchTouchAction(MotionEvent event, int action) {
        long eventTime = SystemClock.currentThreadTimeMillis();
        dispatchTouchAt(event, action, eventTime, false);
    }

    public void dispatchTouchAt(MotionEvent event, int action, long eventTime, boolean useRawXY) {
        if (event == null) {
            return;
        }
        float x, y;
        // Raw mode maps screen coordinates into this view by subtracting its top on screen: a raw
        // y of 500 with the view's top at screen y 200 gives y=300. x is used raw.
        if (useRawXY) {
            x = event.getRawX();
            final int[] location = new int[2];
            getLocationOnScreen(location);
            y = event.getRawY() - location[1];
        } else {
            x = event.getX();
            y = event.getY();
        }
        sendMotionEvent(action, eventTime, x, y);
    }

    private void sendMotionEvent(int action, long time, float x, float y) {
        // The down time is the caller's and the event time is now; the event is returned to the
        // pool after dispatch.
        MotionEvent clone = MotionEvent.obtain(time, SystemClock.currentThreadTimeMillis(), action, x, y, 0);
        dispatchTouchEvent(clone);
        clone.recycle();
    }

    private void sendInnerViewMotionEvent(long downTime, int action, float x, float y) {
        View innerView = getInnerView();
        // Shifts y into the inner view's frame: with a translation of 50 px, y=300 becomes 250.
        // The event goes to onTouchEvent directly, skipping the inner view's touch listener.
        y -= innerView.getTranslationY();
        MotionEvent clone = MotionEvent.obtain(downTime, SystemClock.currentThreadTimeMillis(), action, x, y, 0);
        innerView.onTouchEvent(clone);
        clone.recycle();
    }

    private boolean isSyntheticTouch(MotionEvent event) {
        // Matches events whose down time equals the value stored by dispatchSyntheticTouch.
        return event.getDownTime() == syntheticDownTime;
    }

    public void forwardTouchToWebView(boolean shouldBeTouched, MotionEvent event) {
        // Sets the touch flag and, when given an event, starts a gesture in the underlying WebView
        // with a down at the event's raw x and its y relative to this view's top. A null event
        // only sets the flag.
        if (shouldBeTouched) {
            setWebViewShouldBeTouched(true);
            if (event == null)
                return;
            int[] locationWV = new int[2];
            getLocationOnScreen(locationWV);
            MotionEvent me = MotionEvent.obtain(
                    SystemClock.currentThreadTimeMillis(),
                    SystemClock.currentThreadTimeMillis(),
                    MotionEvent.ACTION_DOWN,
                    event.getRawX(),
                    event.getRawY() - locationWV[1],
                    0
            );
            getWebView().dispatchTouchEvent(me);
            me.recycle();
        } else {
            setWebViewShouldBeTouched(false);
        }
    }

    @Override
    public String tag() {
        return "FinPageWebView";
    }

    public interface TouchHandler {
        /**
         * Called on action down event.
         *
         * @param event The motion event.
         * @return Whether to handle the touch event.
         */
        boolean shouldStartTouch(MotionEvent event);

        /**
         * @param event The motion event.
         * @return Whether to consume the event.
         */
        boolean onTouchEvent(MotionEvent event);
    }

    public interface PassivityTouchListener {
        void onInterceptTouch(MotionEvent event);

        void onDispatchTouch(MotionEvent event);

        void onTouchEvent(MotionEvent event);
    }

    public interface DomListener {
        void onDomContentLoaded();
    }
}
