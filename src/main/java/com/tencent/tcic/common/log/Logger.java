/*
 * Writes classroom log lines to Android's log, joining the fields of each line with " | ", and
 * times named operations. logStart stores a start time per name in a shared concurrent map, and
 * logEnd removes it to append the elapsed milliseconds. initLogger only keeps the config and logs
 * it; none of the write methods read it.
 */
package com.tencent.tcic.common.log;

import android.content.Context;
import android.util.Log;

import com.tencent.tiw.logger.TIWLoggerConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Classroom log: every line goes to Android's log as "method | detail | code | message".
 */
public class Logger {
    public static TIWLoggerConfig config;
    /**
     * Start times are keyed by name, so a second logStart with the same name overwrites the first.
     * The map is concurrent, so a start and its end may come from different threads.
     */
    public static final Map<String, Long> starts = new ConcurrentHashMap<>();

    public static void initLogger(Context context) {
        initLogger(context, new TIWLoggerConfig());
    }

    public static void initLogger(Context context, TIWLoggerConfig loggerConfig) {
        config = loggerConfig;
        Log.i("Logger", "initLogger " + loggerConfig);
    }

    public static void logStart(String name) {
        starts.put(name, System.currentTimeMillis());
    }

    /**
     * Level 2 logs as info and 4 as error; the time since logStart(name) is appended.
     */
    public static void logEnd(String name, int level, String tag, String method, String detail, String msg,
                              int code, String errorMsg, Object extra) {
        Long start = starts.remove(name);
        // An end without a start, or a second end for the same name, reports a cost of -1ms,
        // because remove returns null.
        long cost = start == null ? -1 : System.currentTimeMillis() - start;
        // For example, method "join", detail "room", msg "ok", code 0 and error "none" give "join
        // | room | ok | 0 none | cost 12ms".
        String line = join(method, detail, msg, code + " " + errorMsg, "cost " + cost + "ms");
        // Levels 4 and above go to error and everything below goes to info, so no level reaches
        // debug or warn here.
        if (level >= 4) {
            Log.e(tag, line);
        } else {
            Log.i(tag, line);
        }
    }

    private static String join(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            if (builder.length() > 0) {
                builder.append(" | ");
            }
            // A null part is written as the text null, since StringBuilder.append(Object) is used.
            builder.append(part);
        }
        return builder.toString();
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String method, String msg) {
        Log.d(tag, join(method, msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String method, String msg) {
        Log.i(tag, join(method, msg));
    }

    public static void i(String tag, String method, String detail, String msg) {
        Log.i(tag, join(method, detail, msg));
    }

    public static void i(String tag, String method, String detail, int code, String msg) {
        Log.i(tag, join(method, detail, code, msg));
    }

    public static void w(String tag, String method, String msg) {
        Log.w(tag, join(method, msg));
    }

    public static void w(String tag, String method, String detail, int code, String msg) {
        Log.w(tag, join(method, detail, code, msg));
    }

    public static void e(String tag, String method, String msg) {
        Log.e(tag, join(method, msg));
    }

    public static void e(String tag, String method, String detail, int code, String msg) {
        Log.e(tag, join(method, detail, code, msg));
    }

    public static void e(String tag, String method, String detail, int code, String msg, Throwable e) {
        Log.e(tag, join(method, detail, code, msg), e);
    }
}
