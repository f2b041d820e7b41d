/*
 * Gets the X5/TBS browser core onto the device, either by downloading a core file, checking it
 * against a remote MD5 text and installing it, or by handing off to the SDK's static preinstall.
 * The Builder supplies URLs, a local path and timeouts, and init sets up the framework and
 * environment on a background thread. downloadCore hands over to installCore once the file
 * verifies, and progress, errors and completion reach listeners through listenerHolder, posted on
 * the Handler given to setHandler. That handler must therefore be set before downloading or
 * installing. The volatile state field records the current stage and is checked before install
 * success is reported.
 */
package com.tencent.tcic;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsFramework;
import com.tencent.smtt.sdk.TbsListener;
import com.tencent.tcic.common.callback.ProgressCallback;
import com.tencent.tcic.common.log.Logger;
import com.tencent.tcic.tbs.listener.TbsInstallListener;
import com.tencent.tcic.util.ReflectionUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.UUID;

public class TbsCoreManager {

    /**
     * 加载超时时间
     */
    public int loadTimeoutMs;
    /**
     * 安装超时时间
     */
    public int installTimeoutMs;
    /**
     * 下载超时时间
     */
    public int downloadTimeoutMs;
    /**
     * 下载地址
     */
    public String coreUrl;
    /**
     * MD5 校验文件地址
     */
    public String md5Url;
    /**
     * 本地地址
     */
    public String localPath;

    public final Context context;

    /**
     * Forwards the SDK's core and view init results to callback, reading the field at each event,
     * so a callback stored later by init still receives them; with no callback the events are only
     * logged.
     */
    public QbSdk.PreInitCallback preInitCallback;

    /**
     * Every listener notification and the delayed install check are posted here, so this must be
     * set before downloadCore or installCore runs.
     */
    public Handler handler;

    /**
     * -1 未初始化，1 初始化中，2 下载中，3 下载失败，4 下载成功，5 安装中，6 安装成功
     */
    public volatile int state;

    /**
     * Primary listener: initX5Core notifies it directly when a core is already installed, while
     * every other event goes through listenerHolder, which also holds it.
     */
    public TbsInstallListener installListener;

    public TBSSdkManageCallback callback;
    public final HttpTextLoader fileManager;
    /**
     * A random UUID per instance, written into log lines so the messages of one manager can be
     * tied together.
     */
    public final String traceId;

    public final TbsInstallListenerProxy listenerHolder;


    public TbsCoreManager(Builder builder) {
        this.context = builder.context;
        this.loadTimeoutMs = builder.loadTimeoutMs;
        this.installTimeoutMs = builder.installTimeoutMs;
        this.coreUrl = builder.coreUrl;
        this.md5Url = builder.md5Url;
        this.localPath = builder.localPath;
        this.installListener = builder.installListener;
        this.state = TCICConstants.X5CORE_STATUS_NONE;
        this.fileManager = HttpTextLoader.INSTANCE;
        this.traceId = String.valueOf(UUID.randomUUID());
        this.listenerHolder = new TbsInstallListenerProxy();
        listenerHolder.setInstallListener(installListener);

        preInitCallback = new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                Logger.i("TBS_LOAD", "onCoreInitFinished", "");
                if (callback != null) {
                    callback.onCoreInitFinished();
                }
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                Logger.i("TBS_LOAD", "onViewInitFinished", String.valueOf(isX5));
                if (callback != null) {
                    callback.onViewInitFinished(isX5);
                }
            }
        };

        QbSdk.setTbsLogClient(new AppTbsLogClient(builder.context));
    }

    /**
     * State becomes INIT first; if a core is already installed, only installListener is told,
     * state stays INIT and nothing is downloaded or installed.
     */
    private void initX5Core() {
        Logger.i("TBS_LOAD", "initX5Core", traceId, "coreUrl: " + coreUrl + " md5Url: " + md5Url + " localPath: " + this.localPath);
        state = TCICConstants.X5CORE_STATUS_INIT;

        if(isInstalled()){
            if(installListener != null){
                installListener.onInstallFinish();
            }
            return;
        }

        // Whether QbSdk declares preinstallStaticTbs(Context) picks the path: absent means dynamic
        // integration, present means static integration.
        Method method = ReflectionUtil.getMethod("com.tencent.smtt.sdk.QbSdk", "preinstallStaticTbs", new Class[]{Context.class});
        if(method == null){
            //动态集成的初始化逻辑，包括下载、MD5校验、安装
            Logger.i("TBS_LOAD", "initX5Core", "动态集成");
            // A file that exists and matches the remote MD5 is installed at once; otherwise it is
            // downloaded first, and downloadCore installs it after its own MD5 check.
            if(!hasCoreFile()){
                downloadCore();
            }else{
                installCore();
            }
        }else{
            //静态集成的初始化逻辑
            Logger.i("TBS_LOAD", "initX5Core", "静态集成");
            TCICManager.getInstance().runOnWorkerThread(() -> {
                try {
                    // The method is static, so the receiver is null; it runs on a worker thread,
                    // and a reflection failure is only logged, leaving state at INIT.
                    method.invoke(null, context);
                } catch (IllegalAccessException | InvocationTargetException e){
                    Logger.e("TBS_LOAD", "initX5Core", "call preinstallStaticTbs failed: " + e.toString());
                    e.printStackTrace();
                }
            });
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Success can be recorded by two routes: the SDK listener below or the check scheduled 3000 ms
     * after the install request.
     */
    public void installCore() {
        state = TCICConstants.X5CORE_STATUS_INSTALL;
        Logger.logStart("x5CoreInstall");

        // Replaces any listener previously set on QbSdk; only onInstallFinish does anything.
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int code) {
            }

            // Only the install success result code counts as success.
            @Override
            public void onInstallFinish(int code) {
                // Success was already recorded, by this callback or by the delayed check, so
                // listeners are not told again.
                if (state == TCICConstants.X5CORE_STATUS_INSTALL_SUCCESS) {
                    return;
                }
                // A failing code is only logged and state stays at INSTALL, leaving the delayed
                // check as the other way to reach success.
                if (code != TbsListener.ErrorCode.INSTALL_SUCCESS) {
                    Logger.e("TBS_LOAD", "x5CoreInstall", "install fail", code, localPath);
                    return;
                }
                state = TCICConstants.X5CORE_STATUS_INSTALL_SUCCESS;
                handler.post(listenerHolder::onInstallFinish);
                Logger.logEnd("x5CoreInstall", 2, "TBS_LOAD",
                        "x5CoreInstall", "install success", "", 0, "", null);
            }

            @Override
            public void onDownloadProgress(int progress) {
            }
        });
        // In both shown callers the file at localPath has passed hasCoreFile before this call.
        QbSdk.installLocalTbsCore(context, 45512, localPath);

        // 3 秒后再检查一次安装状态
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Covers an install the listener did not report as successful: if the SDK shows a
                // core version after 3000 ms, success is recorded and listeners are notified;
                // otherwise nothing more happens and state stays at INSTALL.
                if (state != TCICConstants.X5CORE_STATUS_INSTALL_SUCCESS && isInstalled()) {
                    state = TCICConstants.X5CORE_STATUS_INSTALL_SUCCESS;
                    handler.post(listenerHolder::onInstallFinish);
                }
            }
        }, 3000);
    }

    /**
     * Returns true only when the file at localPath exists and its MD5 equals the text fetched from
     * md5Url, ignoring case, so remote "ABC" matches local "abc"; a missing file, an empty value
     * on either side or a mismatch gives false. Each call fetches md5Url again.
     */
    public boolean hasCoreFile() {
        File tbsFile = new File(localPath);
        if (!tbsFile.exists()) {
            Logger.e("TBS_LOAD", "hasCoreFile", "file not exists",
                    -1, localPath);
            return false;
        }

        String remoteMd5 = fileManager.fetchUrl(md5Url);
        String fileMd5 = fileManager.getFileMd5(localPath);
        if (TextUtils.isEmpty(remoteMd5) || TextUtils.isEmpty(fileMd5)) {
            Logger.e("TBS_LOAD", "hasCoreFile", "false md5 is null",
                    -1, localPath);
            return false;
        }
        if (remoteMd5.equalsIgnoreCase(fileMd5)) {
            Logger.i("TBS_LOAD", "hasCoreFile", "true", localPath);
            return true;
        }

        Logger.e("TBS_LOAD", "hasCoreFile", "false", -1,localPath);
        return false;
    }

    public boolean isInstalled() {
        // A core counts as installed if either the active version or the temp-directory version is
        // nonzero; only both being zero means not installed.
        if (QbSdk.getTbsVersion(context) == 0 && QbSdk.getTmpDirTbsVersion(context) == 0) {
            Logger.e("TBS_LOAD", "installStatus",
                    "not install", -1, traceId);
            return false;
        }

        Logger.i("TBS_LOAD", "installStatus", "install success ", traceId);
        return true;
    }


    /**
     * Matches by name alone among QbSdk's declared methods, so any overload named
     * preinstallStaticTbs counts, unlike the exact (Context) lookup in initX5Core.
     */
    public boolean hasPreinstallStaticTbs() {
        Method[] methods = QbSdk.class.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals("preinstallStaticTbs")) {
                return true;
            }
        }
        return false;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void addInstallListener(TbsInstallListener installListener) {
        // A null listener is ignored rather than added.
        if (installListener == null) {
            return;
        }
        listenerHolder.addInstallListener(installListener);
    }

    public void removeInstallListener(TbsInstallListener installListener) {
        listenerHolder.removeInstallListener(installListener);
    }

    /**
     * 初始化 TBS 框架并在后台线程中预装静态内核、初始化 X5 环境。
     */
    public void init(String key, TBSSdkManageCallback callback) {
        // Stored before the background thread starts, so preInitCallback can forward the init
        // results to it.
        this.callback = callback;
        TbsFramework.setUp(context, key);

        // Applied before the thread below starts, so these settings are in place when the
        // environment is initialised.
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        map.put("TelephonyManager_getNetworkOperator", "prohibit");
        QbSdk.initTbsSettings(map);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs before initX5Environment on the same thread; its result is only logged, and
                // initialisation goes ahead either way.
                boolean preinstalled = QbSdk.preinstallStaticTbs(context);

                QbSdk.initX5Environment(context, preInitCallback);

                Logger.i("TBS_LOAD", "initNewStaticX5Core", String.valueOf(preinstalled));
            }
        }).start();
    }

    public void setCoreUrl(String downloadUrl) {
        this.coreUrl = downloadUrl;
    }

    public void setInstallTimeoutMs(int installTimeoutMs) {
        this.installTimeoutMs = installTimeoutMs;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * Replaces all three locations and downloads unconditionally, with no check for an existing
     * valid file; the log line runs before the assignments, so it prints the previous localPath.
     */
    public void updateX5Core(String coreUrl, String md5Url, String localPath) {
        Logger.i("TBS_LOAD", "updateX5Core", traceId, "coreUrl: " + coreUrl + " md5Url: " + md5Url + " localPath: " + this.localPath);

        this.coreUrl = coreUrl;
        this.md5Url = md5Url;
        this.localPath = localPath;

        downloadCore();
    }

    public void downloadCore() {
        Logger.logStart("downloadCore");
        state = TCICConstants.X5CORE_STATUS_DOWNLOADING;
        // Each callback sets state first and then posts the listener call to handler, so listeners
        // always run on the handler's thread.
        fileManager.download(coreUrl, localPath, new ProgressCallback<String>() {
            @Override
            public void onError(String request, int errorCode, String errorMsg) {
                // Download failures are reported with code -1001 and a localized prefix followed
                // by the loader's errorMsg.
                state = TCICConstants.X5CORE_STATUS_DOWNLOAD_ERROR;
                Logger.logEnd("downloadCore", 4, "TBS_LOAD",
                        "downloadCore", "coreUrl: " + coreUrl + " localPath: " + localPath,
                        "download fail", errorCode, errorMsg, null);
                handler.post(() -> listenerHolder.onError(-1001,
                        context.getString(R.string.download_failed) + errorMsg));
            }

            @Override
            public void onProgress(int progress, int total) {
                handler.post(() -> listenerHolder.onProgress(progress, total));
            }

            @Override
            public void onSuccess(String result) {
                // A finished download is checked again against the remote MD5; a mismatch is
                // reported with the same -1001 code as a failed download, and no install is
                // attempted.
                if (!hasCoreFile()) {
                    state = TCICConstants.X5CORE_STATUS_DOWNLOAD_ERROR;
                    Logger.logEnd("downloadCore", 4, "TBS_LOAD",
                            "downloadCore", "coreUrl: " + coreUrl + " localPath: " + localPath,
                            "md5 check fail", -1001, "md5 mismatch", null);
                    handler.post(() -> listenerHolder.onError(-1001,
                            context.getString(R.string.download_failed) + "md5 mismatch"));
                    return;
                }
                state = TCICConstants.X5CORE_STATUS_DOWNLOAD_SUCCESS;
                Logger.logEnd("downloadCore", 2, "TBS_LOAD",
                        "downloadCore","coreUrl: " + coreUrl + " localPath: " + localPath,
                        "download success", 0, "", null);
                // onDownloadFinish is delivered before installCore starts, and both run on the
                // handler thread, so installCore's delayed check is scheduled from there as well.
                handler.post(() -> {
                    listenerHolder.onDownloadFinish();
                    installCore();
                });
            }
        }, true);
    }

    /**
     * Replaces the primary listener both here and in listenerHolder, unlike addInstallListener,
     * which adds one alongside it.
     */
    public void setInstallListener(TbsInstallListener installListener) {
        this.installListener = installListener;
        listenerHolder.setInstallListener(installListener);
    }

    public void setMd5Url(String md5Url) {
        this.md5Url = md5Url;
    }

    public void setLoadTimeoutMs(int loadTimeoutMs) {
        this.loadTimeoutMs = loadTimeoutMs;
    }

    public static final class Builder {
        public Context context;
        public int loadTimeoutMs;
        public int installTimeoutMs;
        public int downloadTimeoutMs;
        public String coreUrl;
        public String md5Url;
        public String localPath;
        public TbsInstallListener installListener;

        /**
         * Defaults are 3000 ms for each timeout, the preset core and MD5 URLs, and a file named
         * tbs_core.tbs in the app's internal files directory.
         */
        public Builder(Context context) {
            this.context = context;
            this.loadTimeoutMs = 3000;
            this.installTimeoutMs = 3000;
            this.downloadTimeoutMs = 3000;
            this.coreUrl = "https://tbs-core.example/tbs_core_045512_20201215181620_nolog_fs_obfs_armeabi_release.tbs";
            this.md5Url = "https://tbs-core.example/tbs_core_045512_20201215181620_nolog_fs_obfs_armeabi_release.txt";
            this.localPath = context.getFilesDir().getPath() + File.separator + "tbs_core.tbs";
        }

        public Builder setLoadTimeoutMs(int loadTimeoutMs) {
            this.loadTimeoutMs = loadTimeoutMs;
            return this;
        }

        public Builder setInstallTimeoutMs(int installTimeoutMs) {
            this.installTimeoutMs = installTimeoutMs;
            return this;
        }

        public Builder setDownloadTimeoutMs(int downloadTimeoutMs) {
            this.downloadTimeoutMs = downloadTimeoutMs;
            return this;
        }

        public Builder setCoreUrl(String downloadUrl) {
            this.coreUrl = downloadUrl;
            return this;
        }

        public Builder setLocalPath(String localPath) {
            this.localPath = localPath;
            return this;
        }

        public Builder setMd5Url(String md5Url) {
            this.md5Url = md5Url;
            return this;
        }

        public Builder setInstallListener(TbsInstallListener installListener) {
            this.installListener = installListener;
            return this;
        }

        /**
         * The constructor reads this Builder's fields once, so later changes to the Builder do not
         * reach a manager already built.
         */
        public TbsCoreManager build() {
            return new TbsCoreManager(this);
        }
    }


}
