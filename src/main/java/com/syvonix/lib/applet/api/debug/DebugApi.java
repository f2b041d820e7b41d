/*
 * Handles the applet's setEnableDebug call, which turns debug mode on or off for one applet id.
 * Host configuration can lock the mode, and then the call fails without changing anything.
 * Otherwise the WebView debug flag is set through AsyncExecutor, the per-applet DebugModeStore is
 * compared and updated, a toast reports the new mode, and after 1.5 seconds the running applet is
 * asked to finish.
 */
package com.syvonix.lib.applet.api.debug;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.IFinAppAidlServer;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.ext.AsyncExecutor;
import com.syvonix.lib.applet.storage.debug.DebugModeStore;
import com.syvonix.lib.applet.utils.MainThreadUtil;
import com.syvonix.lib.applet.webview.WebView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public class DebugApi extends BaseApi {

    private final Host host;

    public DebugApi(Host host) {
        super(host.getActivity());
        this.host = host;
    }

    @Override
    public String[] apis() {
        return new String[]{"setEnableDebug"};
    }

    @Override
    public void invoke(String event, JSONObject param, final ICallback callback) {
        // A missing or non-boolean enableDebug reads as false, so an empty param disables debug
        // mode; the event name is passed on only to label the success and failure results.
        boolean enableDebug = param.optBoolean("enableDebug");
        setDebugMode(event, enableDebug, callback);
    }

    private void setDebugMode(String api, boolean debug, ICallback callback) {
        String appId = host.getAppId();

        // The release lock applies only to applets whose type is exactly "release"; the two locks
        // below apply to every applet type.
        if (TextUtils.equals(host.getFinAppInfo().getAppType(), "release") && host.getFinAppConfig().getAppletDebugMode() == FinAppConfig.AppletDebugMode.appletDebugModeForbiddenRelease) {
            callback.onFail(CallbackHandlerKt.apiFail(api, "App has set release forbidden, could not change"));
            return;
        }

        if (host.getFinAppConfig().getAppletDebugMode() == FinAppConfig.AppletDebugMode.appletDebugModeEnable) {
            callback.onFail(CallbackHandlerKt.apiFail(api, "App has set force enable, could not change"));
            return;
        }

        if (host.getFinAppConfig().getAppletDebugMode() == FinAppConfig.AppletDebugMode.appletDebugModeForbidden) {
            callback.onFail(CallbackHandlerKt.apiFail(api, "App has set force forbidden, could not change"));
            return;
        }

        // The WebView flag is applied before the stored value is checked, so it is set even when
        // the call turns out to change nothing.
        AsyncExecutor.execute(getContext(), new Function1<Context, Unit>() {
            @Override
            public Unit invoke(Context context) {
                WebView.Companion.setDebugEnabled(debug);
                return null;
            }
        });

        DebugModeStore debugModeStore = new DebugModeStore(getContext(), appId);
        // An unchanged mode succeeds at once, with no toast and no delayed finish.
        if (debug == debugModeStore.isEnabled()) {
            callback.onSuccess(CallbackHandlerKt.apiOk(api));
            return;
        }

        // The new value is written to the store first, before the toast and the delayed finish
        // below.
        debugModeStore.setEnabled(debug);
        if (debug) {
            Toast.makeText(getContext(), getContext().getString(R.string.fin_applet_debug_mode, getContext().getString(R.string.fin_applet_debug_mode_enable)), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.fin_applet_debug_mode, getContext().getString(R.string.fin_applet_debug_mode_disable)), Toast.LENGTH_SHORT).show();
        }

        // Close the running applet shortly after the mode has changed.
        MainThreadUtil.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // The host activity is finished from within the function handed to
                // invokeAidlServer, which receives the server interface.
                host.invokeAidlServer("finishRunningApplet", new Function1<IFinAppAidlServer, Object>() {
                    @Override
                    public Object invoke(IFinAppAidlServer server) {
                        host.getActivity().finish();
                        return null;
                    }
                });

            }
        }, 1500L);
    }

}
