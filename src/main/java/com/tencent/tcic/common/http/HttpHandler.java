/*
 * Runs HTTP GETs and file downloads as tasks on one shared cached thread pool, so neither call
 * blocks its caller and each answers only through its callback. Both paths first call open, which
 * sets the timeouts, adds a Range header when a start offset is given and turns any status of 400
 * or above into an exception. They then call copy, which streams the body into an output stream
 * and reports progress. Any exception along the way ends in onError with the URL and code -1.
 */
package com.tencent.tcic.common.http;

import com.tencent.tcic.common.callback.Callback;
import com.tencent.tcic.common.callback.ProgressCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plain HTTP on a background pool; callbacks run on that pool.
 */
public class HttpHandler {
    public static final HttpHandler INSTANCE = new HttpHandler();
    /**
     * A cached pool gives each task an idle thread or a new one, so parallel downloads each hold
     * their own thread until they finish.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();

    public static HttpHandler getInstance() {
        return INSTANCE;
    }

    public void sendGetRequest(HttpRequest request, Callback<String> callback) {
        executor.execute(() -> {
            try {
                HttpURLConnection connection = open(request.url, 0);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(connection, out, null, 0);
                // The whole body is collected in memory and decoded as UTF-8 only after the stream
                // ends.
                callback.onSuccess(out.toString("UTF-8"));
            } catch (Exception e) {
                callback.onError(request.url, -1, e.toString());
            }
        });
    }

    /**
     * With isResume, an existing partial file is continued through a Range request.
     */
    public void downloadFile(String url, String path, ProgressCallback<String> callback, boolean isResume) {
        executor.execute(() -> {
            File file = new File(path);
            // The bytes already on disk become the start offset, so a 4096-byte partial file asks
            // for bytes=4096-. Without isResume, or with no file, the offset is 0 and no Range
            // header is sent.
            long done = isResume && file.exists() ? file.length() : 0;
            try {
                HttpURLConnection connection = open(url, done);
                // Appends only when the server answered 206. A 200 to a Range request carries the
                // whole body, so the file is rewritten from the start and progress counts from 0.
                boolean append = done > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (OutputStream out = new FileOutputStream(file, append)) {
                    copy(connection, out, callback, append ? done : 0);
                }
                callback.onSuccess(path);
            } catch (Exception e) {
                callback.onError(url, -1, e.toString());
            }
        });
    }

    private HttpURLConnection open(String url, long from) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        if (from > 0) {
            connection.setRequestProperty("Range", "bytes=" + from + "-");
        }
        // getResponseCode sends the request here, so HTTP errors surface before any output stream
        // or file is opened.
        if (connection.getResponseCode() >= 400) {
            throw new Exception("HTTP " + connection.getResponseCode());
        }
        return connection;
    }

    private void copy(HttpURLConnection connection, OutputStream out, ProgressCallback<String> callback, long done)
            throws Exception {
        // The total is the start offset plus the remaining body length. For example, a resume at
        // 4096 with 10000 bytes left reports progress up to 14096.
        long total = done + connection.getContentLengthLong();
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream()) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                if (callback != null) {
                    callback.onProgress((int) done, (int) total);
                }
            }
        }
    }
}
