/*
 * Routes a WebView's resource requests to local files, stream-loaded packages, a referer handler
 * or CORS responses, and passes page and error callbacks on to a WebViewListener. Both
 * shouldInterceptRequest overloads go through resolveResponse. For offline-web apps it first
 * rewrites the URL into a path. It then picks a source by mode: in normal mode, URLs go to the
 * referer handler or a CORS response, framework and stream-loaded paths go to StreamLoadUtils, and
 * other paths are read from disk by loadLocalFileResponse. A null result hands the request back to
 * the superclass, and each lifecycle override calls super before notifying the listener, if one
 * was supplied.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.internal.event.ResourceEvent;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.main.offline.OfflineWebConfig;
import com.syvonix.lib.applet.modules.ext.StringExtKt;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.stream.load.StreamLoadManager;
import com.syvonix.lib.applet.utils.CorsUtils;
import com.syvonix.lib.applet.utils.FileUtils;
import com.syvonix.lib.applet.utils.RefererUtil;
import com.syvonix.lib.applet.utils.StreamLoadUtils;
import com.syvonix.lib.applet.webview.IWebView;
import com.syvonix.lib.applet.webview.WebResourceError;
import com.syvonix.lib.applet.webview.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class AppWebViewClient extends WebViewClient {

    /**
     * May be null; every callback checks it before use.
     */
    protected final WebViewListener listener;
    protected final Host host;

    public AppWebViewClient(Host host, WebViewListener listener) {
        this.host = host;
        this.listener = listener;
    }

    /**
     * Returns null when no branch yields a response, which callers treat as "let the superclass
     * load it". The request is null when reached through the string overload.
     */
    private WebResourceResponse resolveResponse(Context context, WebResourceRequest request, final String url) {
        boolean isOfflineWeb = host.getFinAppInfo().isOfflineWeb();
        String path;

        // Offline-web URLs are percent-decoded so they can be matched against the configured web
        // URL and mapped to file paths; if decoding fails, the raw URL is kept.
        if (isOfflineWeb) {
            try {
                path = Uri.decode(url);
            } catch (Exception e) {
                e.printStackTrace();
                path = url;
            }
        } else {
            path = url;
        }

        String newPath = path;
        if (isOfflineWeb) {
            // Offline mode assumes the host is an AppHost; any other Host type would throw
            // ClassCastException here.
            OfflineWebConfig offlineConfig = ((AppHost) host).getOfflineWebConfig();
            if (offlineConfig != null) {
                // 离线模式下给favicon.ico请求返回空数据
                String webUrl = offlineConfig.getWebUrl();
                if (path.equalsIgnoreCase(webUrl + "/favicon.ico")) {
                    return new WebResourceResponse("image/png", null, new ByteArrayInputStream("".getBytes()));
                }
                // The longer prefix is tried first because the bare web URL also matches it and
                // would leave /finofflineweb in the path. With web URL W, both
                // W/finofflineweb/js/a.js and W/js/a.js become /js/a.js.
                String offlineWebUrl = webUrl + "/finofflineweb";
                if (path.startsWith(offlineWebUrl)) {
                    newPath = path.substring(offlineWebUrl.length());
                } else if (path.startsWith(webUrl)) {
                    newPath = path.substring(webUrl.length());
                }
                // Compares the raw url, not the decoded path. Only the entry URL has its query
                // dropped, so W/index.html?x=1 maps to /index.html and can be found on disk.
                if (url.equals(offlineConfig.getEntryUrl())) {
                    int qIndex = newPath.indexOf('?');
                    if (qIndex != -1) {
                        newPath = newPath.substring(0, qIndex);
                    }
                }
            }
        }

        // Offline rewriting turns matching URLs into relative paths, which are no longer URLs; in
        // normal mode newPath is still the request URL unchanged.
        boolean isUrl = StringExtKt.isUrl(newPath);

        // 非离线模式下走拦截机制
        if (!isOfflineWeb && isUrl) {
            // A handler response wins; otherwise CorsUtils builds the response, so normal-mode
            // URLs never reach the local-file branches below.
            WebResourceResponse intercept = interceptWithHandler(request, newPath);
            if (intercept != null) {
                return intercept;
            }
            return CorsUtils.createCorsResponse(newPath);
        }

        AppConfig appConfig = host.getAppConfig();
        String frameworkPath = appConfig.getFrameworkDir(context).getAbsolutePath();
        // Framework paths prefer the stream-load framework file when it exists and is non-empty.
        // Otherwise the path maps to a local file, and a miss returns null at once instead of
        // falling through to the generic lookup.
        if (!isOfflineWeb && newPath.contains(frameworkPath)) {
            File frameworkFile = appConfig.getStreamLoadFrameworkFile(context);
            if (frameworkFile.exists() && frameworkFile.length() > 0) {
                return StreamLoadUtils.loadFrameworkResponse(context, newPath, appConfig);
            }

            String localPath = appConfig.getLocalFileAbsolutePath(context, newPath);
            if (TextUtils.isEmpty(localPath)) return null;
            return loadLocalFileResponse(new File(localPath));
        } else if (!isOfflineWeb && newPath.contains(appConfig.getMiniAppSourcePath(context)) && StreamLoadManager.isStreamLoadEnabled(appConfig.getAppId())) {
            return StreamLoadUtils.loadResponse(host, newPath, appConfig);
        }

        String localPath;
        // A miss here is not final for offline apps, which still reach the CORS fallback below.
        if (!isUrl) {
            localPath = appConfig.getLocalFileAbsolutePath(context, newPath);
            if (!TextUtils.isEmpty(localPath)) {
                WebResourceResponse response = loadLocalFileResponse(new File(localPath));
                if (response != null) {
                    return response;
                }
            }
        }

        // Uses the original url, so both unmatched offline URLs and rewritten paths with no local
        // file get a CORS response for the full address.
        if (isOfflineWeb && StringExtKt.isUrl(url)) {
            // offline web 的跨域
            return CorsUtils.createCorsResponse(url);
        }

        return null;
    }

    @Override
    public void doUpdateVisitedHistory(IWebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        if (listener != null) {
            listener.onHistoryUpdated(view, url, isReload);
        }
    }

    @Override
    public void onPageFinished(IWebView view, String url) {
        super.onPageFinished(view, url);
        if (listener != null) {
            listener.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(IWebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (listener != null) {
            listener.onPageStarted(view, url);
        }
    }

    @Override
    public void onReceivedError(IWebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (listener != null) {
            // This older callback carries no request, so each error it reports is passed on as
            // main-frame.
            listener.onReceivedError(view, failingUrl, true, errorCode, description);
        }
    }

    @Override
    public void onReceivedHttpError(IWebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (listener != null) {
            listener.onReceivedHttpError(view, request, errorResponse);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(IWebView view, String url) {
        FLog.d("FinUIWebViewClient", "shouldInterceptRequest url : " + url);

        // This overload has no WebResourceRequest, so resolveResponse and the referer handler
        // receive null.
        WebResourceResponse response = resolveResponse(view.getWebView().getContext(), null, url);
        if (response == null) {
            return super.shouldInterceptRequest(view, url);
        }

        return response;
    }

    @Override
    public void onReceivedError(IWebView view, WebResourceRequest result, WebResourceError error) {
        super.onReceivedError(view, result, error);
        if (null != listener && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later the URL and main-frame flag come from the request, so the
            // listener gets the same shape as from the older overload.
            listener.onReceivedError(view, result.getUrl().toString(), result.isForMainFrame(), error.getErrorCode(), (String) error.getDescription());
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(IWebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();

        FLog.d("FinUIWebViewClient", "shouldInterceptRequest request url : " + url);

        WebResourceResponse response = resolveResponse(view.getWebView().getContext(), request, url);
        if (response == null) {
            // Falls back to the superclass's string overload, not the request overload.
            return super.shouldInterceptRequest(view, url);
        }

        return response;
    }

    private WebResourceResponse interceptWithHandler(WebResourceRequest request, String uri) {
        // Instances of ExternalWebViewClient skip the referer handler, so their URLs go straight
        // to the CORS response.
        if (this instanceof ExternalWebViewClient) return null;
        try {
            return RefererUtil.handleWebResourceResponse(host.getFinAppInfo(), request, uri);
        } catch (Exception e) {
            e.printStackTrace();
            // A handler exception becomes null, which also leads to the CORS response.
            return null;
        }
    }

    /**
     * Returns null for a missing file or a directory so callers can fall back; a
     * FileNotFoundException after those checks also yields null.
     */
    private WebResourceResponse loadLocalFileResponse(File fragmentFile) {
        if (!fragmentFile.exists()) {
            FLog.w("FinUIWebViewClient", "getResource, file is not exists! path:" + fragmentFile.getAbsolutePath());
            return null;
        }

        if (!fragmentFile.isFile()) {
            FLog.w("FinUIWebViewClient", "getResource, file is a directory! path:" + fragmentFile.getAbsolutePath());
            return null;
        }

        WebResourceResponse webResourceResponse = null;
        try {
            // The charset is declared as UTF-8 for every file, whatever its MIME type.
            String mimeType = FileUtils.getMimeTypeFromUrl(fragmentFile.getAbsolutePath());
            webResourceResponse = new WebResourceResponse(mimeType, "UTF-8", new FileInputStream(fragmentFile));
            // Headers allow any origin and forbid caching, so files changed on disk are served
            // fresh. They are set only on API 21 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Access-Control-Allow-Origin", "*");
                headers.put("Access-Control-Allow-Headers", "Content-Type");
                headers.put("Cache-Control", "no-store, no-cache");
                webResourceResponse.setResponseHeaders(headers);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return webResourceResponse;
    }

    public interface WebViewListener {

        void onHistoryUpdated(IWebView view, String url, boolean isReload);

        void onPageFinished(IWebView view, String url);

        void onPageStarted(IWebView view, String url);

        void onReceivedError(IWebView view, String failingUrl, boolean isForMainFrame, int errorCode, String description);

        void onReceivedHttpError(IWebView view, WebResourceRequest request, WebResourceResponse errorResponse);

        void onResourceEvent(ResourceEvent event, String message);
    }
}
