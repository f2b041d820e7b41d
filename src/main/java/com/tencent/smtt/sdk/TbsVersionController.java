/*
 * Decides when to ask a server for the latest core version, sends that request on a background
 * thread, stores the reply and reports the result through a callback. checkVersion is the entry
 * point: it checks the private CDN mode, loads saved state through initVersionState, then on a
 * thread named tbs_config either runs sendVersionRequest or skips the request when the interval
 * has not passed. sendVersionRequest builds the body with buildRequestJson, posts it and hands the
 * reply to parseVersionResponse. State is shared through public static fields and
 * TbsDownloadConfig preferences. Empty marker files in the core private directory record which
 * core version is disabled, and isVersionDisabled reads them.
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.smtt.utils.AppUtil;
import com.tencent.smtt.utils.FileUtil;
import com.tencent.smtt.utils.HttpUtil;
import com.tencent.smtt.utils.TbsLog;
import com.tencent.smtt.utils.UrlProvider;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// This class is abstraction of how to control the checking business
public class TbsVersionController {

    /**
     * Static holder that initVersionState fills and buildRequestJson reads; cpuAbi stays null
     * until sendVersionRequest sets it.
     */
    public static class AppInfo {
        public static String appName;
        public static int appVersionCode;
        public static String appVersionName;
        public static String appMeta;
        public static String cpuAbi;
    }

    /**
     * Installed core version from QbSdk; 0 makes getRequestType choose TYPE_INIT in SELF_IMPL
     * mode, and only values above 0 go into TBSVLARR.
     */
    public static int localVersion;
    /**
     * False when a disable marker exists for localVersion; after a successful response it follows
     * USEX5 instead.
     */
    public static boolean localVersionUsed;
    /**
     * Version announced by the server; set to -1 when a run skips the request.
     */
    public static int downloadVersion;
    /**
     * Loaded from the last_check preference by initVersionState; shouldCheckVersion compares
     * against it but does not update it.
     */
    public static long lastCheckTime;
    public static IntervalChoice checkInterval = IntervalChoice.SIX_HOUR;
    /**
     * Set once by checkVersion and never cleared here, so later checkVersion calls only replay the
     * cached state to their callback.
     */
    public static boolean checkStarted = false;

    /**
     * Suffix added to the request user agent; setExtraUserAgent limits it to 20 characters.
     */
    public static String extraUserAgent = "";

    /**
     * Returns the value it stores, so callers can assign and pass it on in one expression.
     */
    public static int setDownloadVersion(int downloadVersion) {
        TbsVersionController.downloadVersion = downloadVersion;
        return downloadVersion;
    }

    public interface CallBack {
        void latestVersion(int downloadVersion);

        void canLocalVersionUsed(int mLocalVersion, boolean versionUsed);
    }

    /**
     * A null callback is ignored; otherwise canLocalVersionUsed is delivered before latestVersion.
     */
    public static void notifyCallBack(CallBack back) {
        if (back != null) {
            back.canLocalVersionUsed(localVersion, localVersionUsed);
            back.latestVersion(downloadVersion);
        }
    }

    public static boolean shouldCheckNow(Context context) {
        return shouldCheckVersion(context);
    }

    /**
     * Checks when more than checkInterval milliseconds have passed since lastCheckTime. With
     * nothing stored, lastCheckTime is 0, so the first run checks. On a yes it saves the current
     * time under last_check, but the static field keeps its loaded value.
     */
    public static boolean shouldCheckVersion(Context context) {
        long ct = System.currentTimeMillis();
        if (ct - lastCheckTime > checkInterval.value) {

            SharedPreferences.Editor editor = TbsDownloadConfig.getInstance(context).mPreferences.edit();
            editor.putLong("last_check", ct);
            editor.apply();

            return true;
        } else {
            return false;
        }
    }

    public static void setCheckInterval(IntervalChoice interval) {
        TbsVersionController.checkInterval = interval;
    }

    /**
     * A repeat call reports cached state at once on the caller's thread. The first call throws
     * IllegalStateException when no private CDN mode is set or the mode is STANDARD_IMPL.
     * Otherwise the callback runs later on the tbs_config thread.
     */
    public static void checkVersion(final Context context, final CallBack back) {

        if (checkStarted) {
            TbsLog.d("TbsVersionController", "has been check, no need to recheck");
            notifyCallBack(back);
            return;
        }

        if (!QbSdk.isPrivateCdnModeSet()) {
            throw new IllegalStateException("QbSdk.isUsePrivateCDN() didn't call, can not use TbsVersionController");
        }

        if (QbSdk.getPrivateCdnMode() == QbSdk.PrivateCDNMode.STANDARD_IMPL) {
            throw new IllegalStateException("STANDARD_IMPL not need to use TbsVersionController");
        }

        // Must run before the thread starts, because getRequestType and buildRequestJson read
        // localVersion and AppInfo.
        initVersionState(context);

        checkStarted = true;

        Thread configThread = new Thread() {
            @Override
            public void run() {
                if (shouldCheckNow(context)) {
                    requestVersion(context, back);
                } else {
                    // -1 tells the callback that this run fetched no new version.
                    setDownloadVersion(-1);
                    notifyCurrentVersion(back);
                }
            }
        };

        configThread.setName("tbs_config");
        configThread.start();
    }

    public static void requestVersion(Context context, CallBack back) {
        sendVersionRequest(context, back);
    }

    public static void notifyCurrentVersion(CallBack back) {
        notifyCallBack(back);
    }

    public static void initVersionState(Context context) {
        // load the last check time, the downloaded version and the local version state
        SharedPreferences preferences = TbsDownloadConfig.getInstance(context).mPreferences;
        lastCheckTime = preferences.getLong("last_check", 0);
        downloadVersion = preferences.getInt("tbs_download_version", 0);

        localVersion = QbSdk.getTbsVersion(context);
        // A disable marker left by an earlier response marks the installed version as not usable.
        localVersionUsed = !isVersionDisabled(context, localVersion);

        AppInfo.appName = context.getPackageName();
        AppInfo.appVersionCode = AppUtil.getAppVersionCode(context);
        AppInfo.appVersionName = AppUtil.getAppVersionName(context);
        AppInfo.appMeta = AppUtil.getAppMeta(context, "com.tencent.mm.BuildInfo.CLIENT_VERSION");

        TbsLog.initIfNeed(context);
    }

    /**
     * The CPU ABI is saved before anything else. When the ABI is non-empty but unsupported, the
     * request is skipped; an empty ABI still goes ahead. Both that early exit and the normal path
     * end in notifyCallBack, even when the post or the parsing throws.
     */
    public static void sendVersionRequest(final Context context, CallBack back) {
        final TbsDownloadConfig config = TbsDownloadConfig.getInstance(context);

        String cpuAbi = AppUtil.getCpuAbi();

        config.mSyncMap.put("device_cpuabi", cpuAbi);
        config.commit();

        if (!TextUtils.isEmpty(cpuAbi) && !AppUtil.isSupportedCpuAbi(cpuAbi)) {
            notifyCallBack(back);
            return;
        }

        config.mSyncMap.put("app_versionname", AppUtil.getAppVersionName(context));
        config.mSyncMap.put("app_versioncode", AppUtil.getAppVersionCode(context));
        config.commit();

        AppInfo.cpuAbi = cpuAbi;

        JSONObject jsonData = buildRequestJson(context);
        TbsLog.i("TbsVersionController", "request json: " + jsonData);

        try {
            String destUrl = UrlProvider.getInstance(context).getPostUrl();
            TbsLog.d("TbsVersionController", "[TbsDownloader.sendRequest] postUrl=" + destUrl);

            byte[] data = jsonData.toString().getBytes("utf-8");
            String response = HttpUtil.post(destUrl, data, new HttpUtil.ResponseListener() {
                @Override
                public void onHttpResponseCode(int code) {
                    long lastCheckTime = System.currentTimeMillis();
                    config.mSyncMap.put("last_check", lastCheckTime);
                    config.commit();
                    TbsLog.i("TbsVersionController", "[TbsDownloader.sendRequest] httpResponseCode=" + code);
                }
            }, false);

            TbsLog.i("TbsVersionController", "response: " + response);
            parseVersionResponse(response, context);

        } catch (Throwable e) {

            TbsLog.i("TbsVersionController", "sendrequest return false " + Log.getStackTraceString(e));

            e.printStackTrace();
        }

        notifyCallBack(back);
    }

    /**
     * An empty reply, or RET other than 0, leaves files, preferences and fields unchanged. The
     * required keys are read before anything is written, so a missing one throws into the catch
     * before any marker or preference changes.
     */
    public static void parseVersionResponse(String response, Context context) {
        TbsDownloadConfig config = TbsDownloadConfig.getInstance(context);

        if (TextUtils.isEmpty(response)) {
            return;
        }

        try {
            JSONObject resp = new JSONObject(response);
            int ret = resp.getInt("RET");
            if (ret != 0) {
                return;
            }

            // Read only so that a reply without RESPONSECODE is rejected.
            resp.getInt("RESPONSECODE");

            int serverVersion = resp.getInt("TBSAPKSERVERVERSION");
            String downloadUrl = resp.getString("DOWNLOADURL");
            long apkSize = resp.getLong("TBSAPKFILESIZE");
            String pkgMd5 = resp.optString("PKGMD5", "");

            int useX5 = resp.optInt("USEX5", 1);
            int flowCtr = resp.optInt("FLOWCTR", 0);

            // Every per-version marker is removed, and one is created again only when USEX5 is 0.
            // For example, USEX5 0 with installed core 45000 leaves just tbs_switch_disable_45000,
            // while an installed version of 0 leaves none.
            createCheckDisableFile(context);
            deleteVersionDisableFiles(context);
            if (useX5 == 0) {
                int coreVersionCode = QbSdk.getTbsVersion(context);
                if (coreVersionCode != 0) {
                    createVersionDisableFile(context, coreVersionCode);
                }
            }

            config.mSyncMap.put("tbs_download_version", serverVersion);
            config.mSyncMap.put("tbs_apkfilesize", apkSize);
            config.mSyncMap.put("tbs_apk_md5", pkgMd5);

            // The download URL and flow control are kept only in SELF_IMPL mode.
            if (QbSdk.getPrivateCdnMode() == QbSdk.PrivateCDNMode.SELF_IMPL) {
                config.mSyncMap.put("tbs_flowctr", flowCtr);
                config.mSyncMap.put("tbs_downloadurl", downloadUrl);
            }

            config.commit();

            // Fields change only after the commit. localVersionUsed is true only when USEX5 is
            // exactly 1, which is the default when the key is absent; USEX5 2 gives false.
            downloadVersion = serverVersion;
            localVersionUsed = (useX5 == 1);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or more than 20 characters throws IllegalArgumentException; an empty string is allowed.
     */
    public static void setExtraUserAgent(String extraUserAgent) {
        if (extraUserAgent == null) {
            throw  new IllegalArgumentException("input ua can not be null");
        }

        if (extraUserAgent.length() > 20) {
            throw new IllegalArgumentException("input ua can not longer then 20, current is " + extraUserAgent);
        }

        TbsVersionController.extraUserAgent = extraUserAgent;
    }

    public static String getExtraUserAgent() {
        // The leading space separates the suffix from " TBS/Pro", so an empty suffix yields a
        // trailing " TBS/Pro ".
        return " " + extraUserAgent;
    }

    /**
     * Gathers device, app and version details into the request body. If a put throws, the keys
     * after it are left out, and the partial object is still returned.
     */
    public static JSONObject buildRequestJson(final Context context) {
        JSONObject httpRequestJsonData = null;
        boolean isThirdParty = TbsShareManager.isThirdPartyApp(context);
        RequestType requestType = getRequestType();
        String userAgent = TbsDownloader.getBaseUserAgent(context) + " TBS/Pro" + getExtraUserAgent();

        String imsi = AppUtil.getImsi(context);
        String imei = AppUtil.getImei(context);
        String androidid = AppUtil.getAndroidId(context);

        String timezone_id = TimeZone.getDefault().getID();
        // the country falls back to the time zone id when no telephony service is present
        String model = timezone_id;
        if (timezone_id == null) {
            timezone_id = "";
        }

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                model = "cn";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (model == null) {
            model = "";
        }

        try {
            httpRequestJsonData = new JSONObject();
            // 2 marks a third-party app, 1 any other; REQUEST_64 is added only on 64-bit devices.
            httpRequestJsonData.put("REQUEST_TPATCH", isThirdParty ? 2 : 1);
            httpRequestJsonData.put("TIMEZONEID", timezone_id);
            httpRequestJsonData.put("COUNTRYISO", model);
            if (AppUtil.is64Bit()) {
                httpRequestJsonData.put("REQUEST_64", 1);
            }
            httpRequestJsonData.put("PROTOCOLVERSION", 1);
            httpRequestJsonData.put("FUNCTION", requestType.functionCode);
            httpRequestJsonData.put("THIRDREQ", 1);

            httpRequestJsonData.put("APPN", AppInfo.appName);
            httpRequestJsonData.put("APPVN", AppInfo.appVersionName);
            httpRequestJsonData.put("APPVC", AppInfo.appVersionCode);
            httpRequestJsonData.put("APPMETA", AppInfo.appMeta);
            httpRequestJsonData.put("TBSSDKV", QbSdk.getTbsSdkVersion());

            httpRequestJsonData.put("CPU", AppInfo.cpuAbi);
            httpRequestJsonData.put("UA", userAgent);
            httpRequestJsonData.put("IMSI", imsi);
            httpRequestJsonData.put("IMEI", imei);
            httpRequestJsonData.put("ANDROID_ID", androidid);
            httpRequestJsonData.put("GUID", AppUtil.getGuid(context));

            // Sent only for third-party apps, as an empty array when localVersion is 0 or less.
            if (isThirdParty) {
                JSONArray tbsvlArr = new JSONArray();
                if (localVersion > 0) {
                    tbsvlArr.put(localVersion);
                }

                httpRequestJsonData.put("TBSVLARR", tbsvlArr);
            }

            httpRequestJsonData.put("TBSV", localVersion);
            httpRequestJsonData.put("DOWNLOADDECOUPLECORE", 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
        TbsLog.i("TbsVersionController", "[TbsDownloader.postJsonData] jsonData=" + httpRequestJsonData.toString());

        return httpRequestJsonData;
    }

    /**
     * OFFICIAL_IMPL, and any mode not matched below, gives TYPE_CHECK_VERSION (2). SELF_IMPL gives
     * TYPE_INIT (0) when no core is installed and TYPE_UPDATE (1) otherwise.
     */
    public static RequestType getRequestType() {
        QbSdk.PrivateCDNMode privateMode = QbSdk.getPrivateCdnMode();

        RequestType requestType = RequestType.TYPE_CHECK_VERSION;

        if (privateMode == QbSdk.PrivateCDNMode.OFFICIAL_IMPL) {
            requestType = RequestType.TYPE_CHECK_VERSION;
        } else if (privateMode == QbSdk.PrivateCDNMode.SELF_IMPL) {
            requestType = (localVersion == 0) ? RequestType.TYPE_INIT : RequestType.TYPE_UPDATE;
        }

        return requestType;
    }

    public static boolean hasChecked() {
        return checkStarted;
    }

    /**
     * Deletes readable regular files whose names contain tbs_switch_disable_ anywhere, because
     * find is used rather than matches. switch_disable_check lacks the tbs_ prefix and is kept.
     */
    public static void deleteVersionDisableFiles(Context context) {
        final String dir = FileUtil.getCorePrivateDirPath(context);
        if (dir == null || dir.length() == 0) {
            return;
        }

        File coreDir = new File(dir);
        if (!(coreDir.exists() && coreDir.isDirectory())) {
            return;
        }

        File[] filelist = coreDir.listFiles();
        if (filelist == null) {
            return;
        }

        Pattern pattern = Pattern.compile("tbs_switch_disable_(.*)");
        for (File file : filelist) {
            Matcher matcher = pattern.matcher(file.getName());
            if (matcher.find()) {
                if (file.isFile() && file.exists() && file.canRead()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Creates an empty marker named after the version. An existing marker is kept, and a create
     * failure is only printed. Only null is rejected here; an empty path is not.
     */
    public static void createVersionDisableFile(Context context, int coreVersionCode) {
        String core_private_dir = FileUtil.getCorePrivateDirPath(context);
        if (core_private_dir == null) {
            TbsLog.e("TbsVersionController", "isTbsCoreDisabledBySwitch: core_private dir is null.");
            return;
        }

        File coreDir = new File(core_private_dir);
        String filename = "tbs_switch_disable_" + coreVersionCode;
        File disableFile = new File(coreDir, filename);
        if (!disableFile.exists()) {
            try {
                disableFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the switch_disable_check marker once; IO errors are dropped silently.
     */
    public static void createCheckDisableFile(Context context) {
        String core_private_dir = FileUtil.getCorePrivateDirPath(context);

        if (core_private_dir == null) {
            TbsLog.e("TbsVersionController", "isTbsCoreDisabledBySwitch: core_private dir is null.");
            return;
        }

        File coreDir = new File(core_private_dir);
        File disableFile = new File(coreDir, "switch_disable_check");
        if (!disableFile.exists()) {
            try {
                disableFile.createNewFile();
            } catch (IOException e) {}
        }
    }

    /**
     * A version counts as disabled exactly when its marker exists; with no private directory the
     * result is false.
     */
    public static boolean isVersionDisabled(Context context, int coreVersionCode) {
        String core_private_dir = FileUtil.getCorePrivateDirPath(context);

        if (core_private_dir == null) {
            TbsLog.e("TbsVersionController", "isTbsCoreDisabledBySwitch: core_private dir is null.");
            return false;
        }

        File coreDir = new File(core_private_dir);
        String filename = "tbs_switch_disable_" + coreVersionCode;
        File disableFile = new File(coreDir, filename);

        return disableFile.exists();
    }

    public enum RequestType {

        TYPE_INIT(0),

        TYPE_UPDATE(1),

        TYPE_CHECK_VERSION(2);
        /**
         * Sent as the FUNCTION field of the request.
         */
        public final int functionCode;

        private RequestType(int functionCode)
        {
            this.functionCode = functionCode;
        }
    }

    public enum IntervalChoice {
        TEN_MINUTE(10 * 60 * 1000),
        HALF_HOUR(30 * 60 * 1000),
        ONE_HOUR(60 * 60 * 1000),
        SIX_HOUR(6 * 60 * 60 * 1000),
        TWELVE_HOUR(12 * 60 * 60 * 1000);

        /**
         * Interval in milliseconds, e.g. SIX_HOUR = 6 × 60 × 60 × 1000 = 21,600,000, compared
         * directly with elapsed currentTimeMillis.
         */
        public final int value;

        private IntervalChoice(int value) {
            this.value = value;
        }
    }
}
