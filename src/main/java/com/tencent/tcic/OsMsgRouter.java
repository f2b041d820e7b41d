/*
 * Handles the page's os module: device and app information, network permission, screen rotation,
 * host lookup, browser and WebView control, and logger setup. handleAction logs the action, then
 * picks a handler by method name. Some handlers reply through postCallback, while others only pass
 * the action to the class event listener or TCICManager and leave any reply to them. The
 * TCICManager singleton and TCICInitProvider's static context and app fields supply the native
 * side.
 */
package com.tencent.tcic;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.tcic.common.log.Logger;
import com.tencent.tcic.core.Config;
import com.tencent.tcic.core.IEvaluateJsListener;
import com.tencent.tcic.core.ITCICClassEventListener;
import com.tencent.tcic.core.model.InteractiveAction;
import com.tencent.tcic.core.model.params.os.GetClassInfoParams;
import com.tencent.tcic.core.model.params.os.HostParams;
import com.tencent.tcic.core.model.params.os.OpenBrowerParams;
import com.tencent.tcic.core.model.params.os.PageFinishedParams;
import com.tencent.tcic.core.model.params.os.RegistMsgRecvFuncParams;
import com.tencent.tcic.core.model.params.os.RotateDeviceParams;
import com.tencent.tcic.core.model.params.os.SendMsgToWebViewParams;
import com.tencent.tiw.logger.TIWLoggerConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class OsMsgRouter extends BaseJsMsgRouter {

    public static final String TAG = "TCICOSMsgRouter";

    public OsMsgRouter(IEvaluateJsListener listener, ITCICClassEventListener classEventListener) {
        super(listener, classEventListener);
    }

    @Override
    public void handleAction(InteractiveAction action) {
        super.handleAction(action);
        String method = action.getHead().getMethod();
        // Several WebView close methods share one branch; openWebView is accepted but does nothing
        // here.
        switch (method) {
            case "getNativeParams":
                getNativeParams(action);
                break;
            case "openSystemSetting":
                openSystemSetting(action);
                break;
            case "checkNetworkPermission":
                checkNetworkPermission(action);
                break;
            case "rotateDevice":
                rotateDevice(action);
                break;
            case "openWebView":
                break;
            case "subWebViewRemoveSelf":
            case "closeSubWebView":
            case "closeWebView":
                classEventListener.closeWebView();
                break;
            case "closeSplashView":
                classEventListener.closeSplashView();
                break;
            case "sendMsgToWebView":
                sendMsgToWebView(action);
                break;
            case "saveSnapshot":
                classEventListener.onSaveSnapShot(action);
                break;
            case "openSystemAlert":
                classEventListener.onOpenSystemAlert(action);
                break;
            case "onPageFinished":
                onPageFinished(action);
                break;
            case "getHostAddress":
                getHostAddress(action);
                break;
            case "onGetClassInfo":
                onGetClassInfo(action);
                break;
            case "openOSBrowser":
                openOSBrowser(action);
                break;
            case "saveFinishedResult":
                classEventListener.onSaveFinishedResult(action);
                break;
            case "registerMsgRecvFunc":
                registerMsgRecvFunc(action);
                break;
            case "disableWebViewLog":
                disableWebViewLog(action);
                break;
            case "registerKeyBoardEventFunc":
                registerKeyBoardEventFunc(action);
                break;
            case "openSubWebView":
                classEventListener.openSubWebView(action);
                break;
            // Unknown methods are logged as warnings with code -2, and the page receives no
            // callback.
            default:
                final int errorCode = -2;
                final String msg = "not support action";
                Logger.w(TAG, "handleAction", method, errorCode, msg);
                break;
        }
    }

    /**
     * True only when both ohos classes can be loaded; a missing class means a plain Android
     * runtime.
     */
    private boolean isHarmonyOs() {
        try {
            Class.forName("ohos.app.Application");
            Class.forName("ohos.system.version.SystemVersion");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Stores the sdkAppId from the page in the shared Config first, then builds the logger config
     * from that Config plus page values and initializes Logger. No callback is posted.
     */
    private void onGetClassInfo(InteractiveAction action) {
        GetClassInfoParams params = (GetClassInfoParams) action.getParams();
        TCICManager.getInstance().getConfig().setSdkAppId(params.getSdkAppId());
        Config config = TCICManager.getInstance().getConfig();
        TIWLoggerConfig webConfig = new TIWLoggerConfig();
        webConfig.enterId = config.getSchoolId();
        webConfig.sdkAppId = params.getSdkAppId();
        // The class id is narrowed to int by the cast before it is stored in roomId.
        webConfig.roomId = ((int) config.getClassId());
        webConfig.userId = config.getUserId();
        webConfig.nativeSdkVersion = "1.8.5";
        webConfig.webSdkVersion = params.getWebSdkVersion();
        webConfig.business = "tcic_sdk";
        webConfig.fileDir = TCICInitProvider.context.getFilesDir().toString();
        Logger.initLogger(TCICInitProvider.context, webConfig);
    }

    /**
     * Flips a static switch; nothing here sets it back to true, and no callback is sent.
     */
    private void disableWebViewLog(InteractiveAction action) {
        WebViewLogSwitch.enabled = false;
    }

    /**
     * Resolves the host through TCICManager and answers from a Handler callback. A what of 0 means
     * success, with the address in obj and the cost in arg1; any other what is sent back as the
     * error code.
     */
    private void getHostAddress(InteractiveAction action) {
        String host = ((HostParams) action.getParams()).getHost();
        // A Handler built without a Looper binds to the calling thread's looper, which the bridge
        // has made the main thread.
        TCICManager.getInstance().getHostAddress(host, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        try {
                            JSONObject object = new JSONObject();
                            object.put("ip", msg.obj);
                            // For example, what=0, obj=X and arg1=12 reply with errCode 0 and
                            // {"ip":X,"cost":12}.
                            object.put("cost", msg.arg1);
                            postCallback(action, 0, "", object);
                        } catch (JSONException e) {
                            postCallback(action, -2, e.toString(), null);
                        }
                        break;
                    default:
                        // error
                        postCallback(action, msg.what, "", null);
                        break;
                }
                // Returning false lets the Handler's own handleMessage run as well.
                return false;
            }
        }));
    }


    /**
     * Skips quietly when no class event listener was given.
     */
    private void registerKeyBoardEventFunc(InteractiveAction action) {
        if (classEventListener != null) {
            classEventListener.onKeyBoardEventRegistered(action);
        }
    }

    /**
     * Replies with success right after asking TCICManager to open the URL, without waiting for any
     * result.
     */
    private void openOSBrowser(InteractiveAction action) {
        String url = ((OpenBrowerParams) action.getParams()).getUrl();
        TCICManager.getInstance().openBrower(url);
        postCallback(action, 0, "", null);
    }

    private void onPageFinished(InteractiveAction action) {
        String webId = ((PageFinishedParams) action.getParams()).getWebId();
        Logger.i(TAG, "handlePageFinished: " + webId);
        // The page's webId is handed to TCICManager before the listener hears that the page has
        // finished.
        TCICManager.getInstance().setCacheUpdateFunc(webId);
        classEventListener.onPageFinished();
    }


    /**
     * Both callbacks passed to the OS manager are empty, so the page gets no callback from this
     * method.
     */
    private void openSystemSetting(InteractiveAction action) {
        TCICManager.getInstance().getOsManager().openSystemSetting(() -> {

        }, () -> {

        });
    }

    private void registerMsgRecvFunc(InteractiveAction action) {
        RegistMsgRecvFuncParams params = (RegistMsgRecvFuncParams) action.getParams();
        classEventListener.onRegistMsgRecvFunc(params.getFunc());
    }

    /**
     * networkAuth is true only when the check returns PackageManager.PERMISSION_GRANTED; a JSON
     * error is sent back as code -2 with the exception text.
     */
    private void checkNetworkPermission(InteractiveAction action) {
        try {
            int result = TCICManager.getInstance().checkNetWorkPermission();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("networkAuth", result == PackageManager.PERMISSION_GRANTED);
            postCallback(action, 0, "", jsonObject);
        } catch (JSONException e) {
            postCallback(action, -2, e.toString(), null);
        }
    }

    /**
     * Builds the device and app description the page asks for. osDevType joins model, release and
     * API level; for example, model M, release 13 and API 33 give "M, Android 13, API 33".
     */
    private JSONObject buildDeviceInfo() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("os", "android");
        String osDevType = TCICConstants.BUILD_MODEL + ", Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT;
        obj.put("osDevType", osDevType);
        obj.put("osDevName", TCICConstants.BUILD_MODEL);
        obj.put("osSysVersion", "Android " + Build.VERSION.RELEASE);
        obj.put("appBundleId", TCICInitProvider.appPkgName);
        obj.put("appName", TCICInitProvider.appName);
        obj.put("appVersion", TCICInitProvider.appVersion);
        obj.put("sdkVersion", TCICConstants.CORE_VERSION);
        obj.put("trtcSdkVersion", "11.3.0.13176");
        // Comes from the runtime class probe, not from Build fields.
        obj.put("harmonyOs", isHarmonyOs());
        return obj;
    }

    /**
     * On success, replies with code 0 and the device info. On a JSON error, nothing is sent back
     * and the failure is logged with code -1.
     */
    private void getNativeParams(InteractiveAction action) {
        try {
            JSONObject obj = buildDeviceInfo();
            postCallback(action, 0, "", obj);
        } catch (JSONException e) {
            if (action != null) {
                String tag = action.getHead().getMethod() + "," + action.getRaw();
                Logger.e(TAG, "handleNativeParams", tag, -1, "params parse failed", e);
            } else {
                Logger.e(TAG, "handleNativeParams", null, -1, "action is null", e);
            }
        }
    }

    private void sendMsgToWebView(InteractiveAction action) {
        // Sent through LocalBroadcastManager, so only receivers registered in this app process for
        // the sendMsgToWebView action get the webId and message. No callback is posted.
        Intent intent = new Intent("sendMsgToWebView");
        SendMsgToWebViewParams params = (SendMsgToWebViewParams) action.getParams();
        intent.putExtra("webId", params.getWebId());
        intent.putExtra("message", params.getMessage());
        LocalBroadcastManager.getInstance(TCICInitProvider.context).sendBroadcast(intent);
    }

    private void rotateDevice(InteractiveAction action) {
        // Maps the page's type to an orientation: 1 is portrait, 2 is reverse portrait, 4 is
        // reverse landscape, and anything else, such as 3 or 0, is landscape.
        int type = ((RotateDeviceParams) action.getParams()).getType();
        switch (type) {
            case 1:
                TCICManager.getInstance().rotateDevice(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                TCICManager.getInstance().rotateDevice(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case 4:
                TCICManager.getInstance().rotateDevice(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                TCICManager.getInstance().rotateDevice(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
        // Success is always posted after the rotation request, whatever type was sent.
        postCallback(action, 0, "", null);
    }
}
