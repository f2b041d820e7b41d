/*
 * Stand-in for the X5 web engine's QbSdk (com.tencent.smtt), not served by any registry. It holds
 * no X5 core: pages run in Android's own WebView, and "installing" a core file only records its
 * version, the way the engine reports an installed core.
 */
package com.tencent.smtt.sdk;

import android.content.Context;

import com.tencent.smtt.utils.TbsLogClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class QbSdk {
    private static final String PREFS = "tbs_standin";
    public static TbsLogClient logClient;
    public static TbsListener listener;
    public static final Map<String, Object> settings = new HashMap<>();

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5);
    }

    public static void setTbsLogClient(TbsLogClient client) {
        logClient = client;
    }

    public static void setTbsListener(TbsListener tbsListener) {
        listener = tbsListener;
    }

    public static void initTbsSettings(Map<String, Object> map) {
        settings.putAll(map);
    }

    /** Records the core version when the file exists; answers the listener either way. */
    public static void installLocalTbsCore(Context context, int version, String path) {
        boolean ok = path != null && new File(path).isFile();
        if (ok) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("core", version).apply();
        }
        if (logClient != null) {
            logClient.i("installLocalTbsCore", path + (ok ? " installed" : " missing"));
        }
        if (listener != null) {
            listener.onInstallFinish(ok ? TbsListener.ErrorCode.INSTALL_SUCCESS : -1);
        }
    }

    public static int getTbsVersion(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("core", 0);
    }

    /**
     * Always 0 here, where the engine reports the version of a downloaded core still waiting to be
     * installed.
     */
    public static int getTmpDirTbsVersion(Context context) {
        return 0;
    }

    /** No core ships inside this stand-in. */
    public static boolean preinstallStaticTbs(Context context) {
        return false;
    }

    /**
     * The licence set through TbsFramework is never confirmed here, so the view reports the
     * system WebView (isX5 false), as the engine does when it cannot use its core.
     */
    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }
}
