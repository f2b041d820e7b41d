/*
 * Process-wide singleton that owns the main-thread and worker handlers, the video, qlive and OS
 * managers and the X5 core manager, and bridges native events to the web classroom by building
 * JavaScript calls for the registered classroom container. init must run before the manager
 * getters, the X5 methods, openBrower or checkNetWorkPermission, because those read fields it
 * assigns. Render add and remove requests pick a callback from Config by stream type and call it
 * with a JSON argument; cache update completions reload the prepared web view and then notify the
 * page. Event listeners are held through weak references.
 */
package com.tencent.tcic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.tencent.tcic.common.log.Logger;
import com.tencent.tcic.core.Config;
import com.tencent.tcic.core.IActivityUtils;
import com.tencent.tcic.core.model.params.ui.RegistRenderParams;
import com.tencent.tcic.tbs.listener.TbsInstallListener;
import com.tencent.tcic.widgets.TCICClassroomContainer;
import com.tencent.tcic.widgets.TCICWebViewManager;
import com.tencent.tiw.cache.TIWCacheListener;
import com.tencent.tiw.cache.TIWCacheManager;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class TCICManager implements TIWCacheListener{
    public static final String TAG = "TCICManager";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    public static final TCICManager INSTANCE = new TCICManager();

    public Context context;
    public Handler mainHandler;
    public Handler workerHandler;
    public VideoManager videoManager;
    public QliveManager qliveManager;
    public OsManager osManager;

    public TbsCoreManager tbsSdkManage;

    public IActivityUtils activityUtils;

    public TCICClassroomContainer classroomContainer;

    /**
     * Name of a page function; while empty, onTIWCacheUpdateResourceCompleted skips the page call.
     */
    public String cacheUpdateFunc = "";

    /**
     * Weak references let a listener be collected while still registered; collected entries stay
     * in this list, so anyone reading getTCICEventListeners must skip null referents.
     */
    public List<WeakReference<TCICEventListener>> eventListeners = new ArrayList<>();

    /**
     * The same Config object serves the whole process; reset() works on it in place rather than
     * replacing it.
     */
    public final Config config = new Config();

    public static TCICManager getInstance() {
        return INSTANCE;
    }

    public void setActivityUtils(IActivityUtils utils) {
        this.activityUtils = utils;
    }

    /**
     * Each call starts a new HandlerThread and builds new managers, replacing the previous ones,
     * and initX5Core calls it again. The managers are initialised with the argument, and the
     * context field is assigned last.
     */
    public void init(Context context) {
        Logger.initLogger(context);
        TIWCacheManager.getInstance(context).setListener(this);
        HandlerThread workerThread = new HandlerThread("TCICManagerThread");
        workerThread.start();
        // Worker tasks run one at a time, in posting order, on this single background thread.
        this.workerHandler = new Handler(workerThread.getLooper());
        this.mainHandler = new Handler(Looper.getMainLooper());

        videoManager = new VideoManager();
        videoManager.init(context);

        qliveManager = new QliveManager();
        qliveManager.init(context);

        osManager = new OsManager();
        osManager.init(context);

        // The X5 core manager is given mainHandler, so it is built after the handlers exist.
        tbsSdkManage = new TbsCoreManager.Builder(context).build();
        tbsSdkManage.setHandler(mainHandler);

        this.context = context;
    }

    public void setClassroomContainer(TCICClassroomContainer container) {
        this.classroomContainer = container;
    }

    public void setBackground(boolean bg) {
        config.setBackground(bg);
    }

    public void runOnMainThread(Runnable runnable) {
        // Handlers are created lazily so posting works even before init; the worker variants start
        // their own thread the same way.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }

    public void runOnWorkerThread(Runnable runnable) {
        if (workerHandler == null) {
            HandlerThread workerThread = new HandlerThread("TCICManagerThread");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        workerHandler.post(runnable);
    }

    public void runOnMainThread(Runnable runnable, long delayMillis) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public void runOnWorkerThread(Runnable runnable, long delayMillis) {
        if (workerHandler == null) {
            HandlerThread workerThread = new HandlerThread("TCICManagerThread");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        workerHandler.postDelayed(runnable, delayMillis);
    }

    public Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public VideoManager getVideoManager() {
        return videoManager;
    }

    public QliveManager getQLiveManager() {
        return qliveManager;
    }

    public OsManager getOsManager() {
        return osManager;
    }

    public void removeCallbacks(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        // On the main thread the runnable is removed at once; from another thread the removal is
        // itself posted, so a matching runnable already queued ahead of it can still run.
        if (mainHandler.getLooper() == Looper.myLooper()) {
            mainHandler.removeCallbacks(runnable);
        } else {
            mainHandler.post(() -> mainHandler.removeCallbacks(runnable));
        }
    }

    public UiManager getUiManager() {
        // Delegates to videoManager, so init must have run first.
        return videoManager.getUiManager();
    }

    public void setVideoRenderContainer(ITCICVideoContainerInterface renderContainer) {
        videoManager.setRenderContainer(renderContainer);
    }

    public void onAddRenderCallback(String streamId, int streamType) {
        postAddRenderCallback(streamId, streamType);
    }

    public void onRemoveRenderCallback(String streamId, int streamType) {
        postRemoveRenderCallback(streamId, streamType);
    }

    /**
     * Needs setActivityUtils first; otherwise only an error is logged and the device is not
     * rotated.
     */
    public void rotateDevice(int orientation) {
        if (activityUtils != null) {
            activityUtils.rotateDevice(orientation);
        } else {
            Logger.e(TAG, "rotateDevice", "activity Utils not found", -1, "activity Utils not found");
        }
    }

    public void postCallback() {
    }

    @Override
    public void onTIWCacheCoursewareDownloaded(String courseware, int errorCode, String errorMsg) {

    }

    @Override
    public void onTIWCacheFileDownloaded(String fileType, int errorCode, String errorMsg) {

    }

    /**
     * After the cache resources update, the prepared web view is reloaded with the class's core
     * environment and version, then the page function from setCacheUpdateFunc is called; e.g.
     * force 1 with function f evaluates f({"force":1}).
     */
    @Override
    public void onTIWCacheUpdateResourceCompleted(int force) {
        Log.d(TAG, "onTIWCacheUpdateResourceCompleted: "+force +", "+cacheUpdateFunc);
        TCICClassConfig classConfig = config.getClassConfig();
        if (classConfig != null) {
            TCICWebViewManager.getInstance().reloadPrepareView(context, classConfig.getCoreEnv(), classConfig.getCoreVersion());
        }
        // Without a container or a function name the page is not notified, though the reload above
        // has already happened.
        if (classroomContainer != null && !TextUtils.isEmpty(cacheUpdateFunc)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("force", force);
                String postJs = cacheUpdateFunc + "(" + jsonObject.toString() + ")";
                Logger.i(TAG, cacheUpdateFunc, postJs);
                classroomContainer.evaluateJs(postJs);
            }catch (Exception e) {
                Logger.e(TAG, "onTIWCacheUpdateResourceCompleted", cacheUpdateFunc, -2, "Exception happened when notifyCacheUpdate", e);
            }
        } else {
            Logger.e(TAG, "onTIWCacheUpdateResourceCompleted",
                    "force = " + force + ", cacheUpdateFunc: " + cacheUpdateFunc, -1, "evaluateJs null");
        }
    }

    public Config getConfig() {
        return config;
    }

    /**
     * For example, streamType 12 (QLIVE_STREAM_TYPE_BIG) uses the qlive callback and 0 uses the
     * video one.
     */
    private RegistRenderParams renderCallbackFor(int streamType) {
        // Codes of 10 and above are the qlive range from TCICConstants; anything lower, negative
        // values included, uses the video callback.
        if (streamType >= TCICConstants.QLIVE_STREAM_TYPE_UNKNOWN) {
            return getConfig().getQliveRenderCallback();
        }
        return getConfig().getRenderCallback();
    }

    /**
     * Needs both a registered container and a registered callback of the matching kind; if either
     * is missing it only logs and returns.
     */
    private void postAddRenderCallback(String streamId, int streamType) {
        Log.i(TAG, "postAddRenderCallback userId: " + streamId + ", streamType: " + streamType);
        if (classroomContainer == null) {
            Logger.e(TAG, "postAddRenderCallback", "userId = " + streamId + ", streamType = " + streamType, -1, "evaluateJs null");
            return;
        }
        // The JS call becomes name({"userId":"u1","viewType":12}).
        RegistRenderParams registRenderParams = renderCallbackFor(streamType);
        if (registRenderParams == null) {
            Logger.e(TAG, "postAddRenderCallback", "", -1, "RegistRenderParams not register");
            return;
        }
        try {
            String callbackName = registRenderParams.getCallbackName();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", streamId);
            jsonObject.put("viewType", streamType);
            // The JSON object goes inside parentheses so the callback is invoked with one object
            // argument; JSONObject quotes and escapes the user id.
            String postJs = callbackName + "(" + jsonObject.toString() + ")";
            Logger.i(TAG, callbackName, "render checkpoint [3]:" + postJs);
            classroomContainer.evaluateJs(postJs);
        } catch (Exception e) {
            Logger.e(TAG, "postAddRenderCallback", registRenderParams.toString(), -2, "Exception happened when postAddRenderCallback", e);
        }
    }

    /**
     * Same path as postAddRenderCallback, but invokes the remove callback name from the same
     * RegistRenderParams.
     */
    private void postRemoveRenderCallback(String streamId, int streamType) {
        Log.i(TAG, "postRemoveRenderCallback streamId: " + streamId + ", streamType: " + streamType);
        if (classroomContainer == null) {
            Logger.e(TAG, "postRemoveRenderCallback", "userId = " + streamId + ", streamType = " + streamType, -1, "evaluateJs null");
            return;
        }
        RegistRenderParams registRenderParams = renderCallbackFor(streamType);
        if (registRenderParams == null) {
            Logger.e(TAG, "postRemoveRenderCallback", "", -1, "RegistRenderParams not register");
            return;
        }
        try {
            String callbackName = registRenderParams.getRemoveCallbackName();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", streamId);
            jsonObject.put("viewType", streamType);
            String postJs = callbackName + "(" + jsonObject.toString() + ")";
            Logger.i(TAG, callbackName, postJs);
            classroomContainer.evaluateJs(postJs);
        } catch (Exception e) {
            Logger.e(TAG, "postRemoveRenderCallback", registRenderParams.toString(), -2, "Exception happened when postAddRenderCallback", e);
        }
    }

    public void setCacheUpdateFunc(String cacheUpdateFunc) {
        this.cacheUpdateFunc = cacheUpdateFunc;
    }

    /**
     * Without a container the message is dropped after an error log.
     */
    public void sendCustomMessage(String data) {
        if (classroomContainer == null) {
            Log.e(TAG, "sendCustomData: TCICClassroomContainer not available");
                return;
        }
        classroomContainer.sendCustomMessage(data);
    }

    /**
     * Ignores a listener already present, comparing with equals against live referents only.
     */
    public void addTCICEventListener(TCICEventListener listener) {
        Logger.i(TAG, "addTCICEventListener");
        for (WeakReference<TCICEventListener> listenerWeakReference : eventListeners) {
            TCICEventListener eventListener = listenerWeakReference.get();
            if (eventListener != null && eventListener.equals(listener)) {
                //already exist;
                return;
            }
        }
        WeakReference<TCICEventListener> eventListenerWeakReference = new WeakReference<>(listener);
        eventListeners.add(eventListenerWeakReference);
    }

    public void removeTCICEventListener(TCICEventListener listener) {
        Logger.i(TAG, "removeTCICEventListener");
        // Removes only the first matching live entry; entries whose listener was already collected
        // are left in place.
        for (Iterator<WeakReference<TCICEventListener>> iterator = eventListeners.iterator(); iterator.hasNext();) {
            TCICEventListener eventListener = iterator.next().get();
            if (eventListener != null && eventListener.equals(listener)) {
                iterator.remove();
                break;
            }
        }
    }

    public List<WeakReference<TCICEventListener>> getTCICEventListeners() {
        return eventListeners;
    }

    public void reset() {
        config.reset();
    }

    /**
     * These private helpers forward to tbsSdkManage, which exists only after init.
     */
    private boolean hasX5CoreFile() {
        return tbsSdkManage.hasCoreFile();
    }

    private int getX5CoreStatus() {
        return tbsSdkManage.getState();
    }

    private void downloadX5Core() {
        tbsSdkManage.downloadCore();
    }

    private void x5Install() {
        tbsSdkManage.downloadCore();
    }

    private void setX5Url(String x5Url) {
        tbsSdkManage.setCoreUrl(x5Url);
    }

    private void setX5Md5Url(String x5Md5) {
        tbsSdkManage.setMd5Url(x5Md5);
    }

    private void setX5FilePath(String filePath) {
        tbsSdkManage.setLocalPath(filePath);
    }

    private void updateX5Core(String x5Url, String x5Md5, String filePath) {
        tbsSdkManage.updateX5Core(x5Url, x5Md5, filePath);
    }

    /**
     * Runs init with the context TCICInitProvider stored, so that provider's onCreate must already
     * have run, then starts the core manager with this address and no callback.
     */
    public void initX5Core(String x5Url) {
        init(TCICInitProvider.context);
        tbsSdkManage.init(x5Url, null);
    }

    public void initX5Core(String x5Url, TBSSdkManageCallback callback) {
        init(TCICInitProvider.context);
        tbsSdkManage.init(x5Url, callback);
    }

    /**
     * Only stores the three addresses on the core manager without starting its initialisation.
     */
    private void initX5Core(String x5Url, String x5Md5, String filePath) {
        tbsSdkManage.setCoreUrl(x5Url);
        tbsSdkManage.setMd5Url(x5Md5);
        tbsSdkManage.setLocalPath(filePath);
    }

    /**
     * First targets the stock browser activity by class name; if starting it throws, for example
     * because that activity is absent, it retries with a plain ACTION_VIEW intent and lets the
     * system choose. FLAG_ACTIVITY_NEW_TASK is needed because context may be a non-Activity
     * context.
     */
    public void openBrower(String url) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.android.browser",
                    "com.android.browser.BrowserActivity");
            Logger.i(TAG, "openBrower=>" + url);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.e(TAG, "openBrower", e.toString());
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Logger.i(TAG, "openBrower=>use default: " + url);
                context.startActivity(intent);
            } catch (Exception ex) {
                Logger.e(TAG, "openBrower", "openBrower=>use default: " + ex.toString());
            }
        }
    }

    public void addX5Listener(TbsInstallListener listener) {
        tbsSdkManage.addInstallListener(listener);
    }

    public void removeX5Listener(TbsInstallListener listener) {
        tbsSdkManage.removeInstallListener(listener);
    }

    public boolean isX5InstallSuccess() {
        return tbsSdkManage.isInstalled();
    }

    public boolean isX5StaticMethod() {
        return tbsSdkManage.hasPreinstallStaticTbs();
    }

    /**
     * Resolves the domain on a new thread and reports through handler: on success what is 0 and
     * arg1 holds the elapsed milliseconds; on UnknownHostException what is -1 and the milliseconds
     * sit in obj as an Integer, not in arg1. E.g. a lookup failing after 120 ms sends what -1 with
     * obj 120. Any other exception ends the thread with no message.
     */
    public void getHostAddress(String domain, Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Date start = new Date();
                try {
                    InetAddress.getAllByName(domain);
                    handler.sendMessage(handler.obtainMessage(0, (int)(new Date().getTime() - start.getTime()), 0, ""));
                    return;
                } catch (UnknownHostException e) {
                    // resolution failed, reported below
                }
                handler.sendMessage(handler.obtainMessage(-1, (int)(new Date().getTime()-start.getTime())));
            }
        }).start();
    }

    /**
     * Delegates to videoManager, so init must have run first.
     */
    public void releaseTRTCResource() {
        Log.i(TAG, "releaseTRTCResource enter");
        videoManager.release();
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for INTERNET; needs
     * init to have set context.
     */
    public int checkNetWorkPermission() {
        int code = ActivityCompat.checkSelfPermission(context, "android.permission.INTERNET");
        Logger.i(TAG, "checkNetWorkPermission=>code: " + code);
        return code;
    }
}
