/*
 * Runs when the provider is created, capturing the application context and, only in the app's main
 * process, recording the app name, version, package and a phone-or-pad device type in static
 * fields. Other SDK code reads these statics, and TCICManager.initX5Core passes the stored context
 * to its init. The provider serves no data: query, insert, update, delete and getType return null
 * or zero.
 */
package com.tencent.tcic;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class TCICInitProvider extends ContentProvider {
    public static final String TAG = "TCICInitProvider";
    public static String appName = "TCIC";
    public static String appVersion = "1.0.0";
    public static String appPkgName = "com.tencent.tcic.app";
    public static String deviceType = "phone";

    /**
     * Set in onCreate in every process, before the main-process check, so it is filled even where
     * the app info is not collected.
     */
    public static Context context;

    @Override
    public boolean onCreate() {
        context = getContext();
        // getAppInfo and the preference write run only when this process's name matches the
        // package name, so secondary processes keep the default static values.
        if (isMainProcess(context)) {
            initBuglyInfo();
            getAppInfo(context);
            Log.i(TAG, "onCreate" + "1.8.5");
        }
        return false;
    }

    private void initBuglyInfo() {
        // Stores the SDK version string under a fixed key in a private preferences file; apply()
        // writes to disk asynchronously.
        SharedPreferences buglySdkInfos = context.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = buglySdkInfos.edit();
        edit.putString("YOUR_BUGLY_APP_ID", "1.8.5");
        edit.apply();
    }

    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    /**
     * Synchronized on the class, so two callers cannot interleave their writes to the static
     * fields.
     */
    public static synchronized void getAppInfo(Context ctx) {
        try {
            PackageManager packageManager = ctx.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            // If the app has no label resource, labelRes is 0 and getString throws; the catch then
            // leaves appName, appVersion and appPkgName at their previous values.
            int labelRes = packageInfo.applicationInfo.labelRes;

            appName = ctx.getResources().getString(labelRes);
            appVersion = packageInfo.versionName;
            appPkgName = packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // LARGE and XLARGE size classes count as pad, e.g. a tablet reporting
        // SCREENLAYOUT_SIZE_XLARGE (4) passes the >= LARGE (3) test, while normal and small
        // screens give phone. This runs even when the package lookup above failed.
        boolean isPad = (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (isPad) {
            deviceType = "pad";
        } else {
            deviceType = "phone";
        }
    }

    public static boolean isMainProcess(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        String packageName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();

        // getRunningAppProcesses may return null; the process is then matched through running
        // services instead, by pid and the service's package name.
        if (processInfos == null) {
            List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);

            if (runningServices != null) {
                for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
                    if (runningServiceInfo.pid == myPid) {
                        if (packageName.equals(runningServiceInfo.service.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
        } else {
            // The main process is the one with our pid whose process name equals the package name;
            // other processes of the app carry different names.
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                if (processInfo.pid == myPid) {
                    if (packageName.equals(processInfo.processName)) {
                        return true;
                    }
                }
            }
        }

        // No match, including when neither list is available, counts as not the main process.
        return false;
    }
}
