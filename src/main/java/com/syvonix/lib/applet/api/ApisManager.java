/*
 * Gathers the APIs an applet's web code can call and ties them to the host's lifecycle. The
 * constructor fires create at once, then forwards resume, pause and destroy from the host's
 * lifecycle registry. initApis fills the API set, handleEvent dispatches a bridge event, and
 * createCallback returns each result to the bridge by callback id.
 */
package com.syvonix.lib.applet.api;

import android.content.Intent;

import com.syvonix.lib.applet.api.debug.DebugApi;
import com.syvonix.lib.applet.api.dialog.DialogApi;
import com.syvonix.lib.applet.api.media.backgroundaudio.BackgroundAudioModule;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.jsbridge.IJSBridge;
import com.syvonix.lib.applet.jsbridge.JSBridgeListener;
import com.syvonix.lib.applet.jsbridge.JsBridgeImpl;
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.remote.ExtensionWebApiService;

import java.util.Map;

/**
 * The applet's API manager: the built-in APIs of the applet host, and the custom APIs the host app
 * registered on FinAppClient (limited by the applet's white list) or hands in through the process
 * callback. Results go back to the calling bridge.
 */
public class ApisManager extends BaseApisManager {

    public ApisManager(Host host) {
        // The store config is taken from the host's applet info.
        super(host, null, host.getFinAppInfo().getFinStoreConfig());
        // From here on, the APIs follow the applet's lifecycle.
        dispatchCreate();
        // Create was dispatched directly before this, so the observer forwards only resume, pause
        // and destroy.
        host.getLifecycleRegistry().addObserver(new LifecycleObserverAdapter() {
            @Override
            public void onResume() {
                dispatchResume();
            }

            @Override
            public void onPause() {
                dispatchPause();
            }

            @Override
            public void onDestroy() {
                dispatchDestroy();
            }
        });
    }

    @Override
    protected Class getServiceClass() {
        return ExtensionWebApiService.class;
    }

    @Override
    protected void initApis(JsBridgeImpl bridge) {
        // Built-in APIs are added first, before any custom ones.
        addBuiltinApi(new DialogApi(host));
        addBuiltinApi(new DebugApi(host));
        addBuiltinApi(new BackgroundAudioModule(host));

        // The FinAppClient registry and its white list for this appId are read only outside the
        // applet process. The process callback's APIs are added in either process whenever a
        // callback is set.
        if (!FinAppEnv.INSTANCE.isAppletProcess()) {
            Map<String, IApi> externalApis = FinAppClient.INSTANCE.getExtensionApiManager().getRegisteredApis();
            // toApiList accepts a null registry map.
            addCustomApis(CollectionUtils.Companion.toApiList(externalApis));
            setWhiteList(FinAppClient.INSTANCE.getExtensionApiManager().getLocalAppletApiWhiteList(host.getAppId()));
        }
        FinAppProcessClient.Callback callback = FinAppProcessClient.INSTANCE.getCallback();
        if (callback != null) {
            addCustomApis(callback.getRegisterExtensionApis(activity));
        }
    }

    public void handleEvent(Event event, JSBridgeListener listener) {
        invoke(event, listener);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        dispatchActivityResult(requestCode, resultCode, data);
    }

    @Override
    EventCallback createCallback(Event event, IJSBridge jsBridge) {
        // Each result goes to the bridge's webCallback together with its callback id.
        return new EventCallback(event, jsBridge) {
            @Override
            void sendResult(IJSBridge bridge, String callbackId, String result) {
                bridge.webCallback(callbackId, result);
            }
        };
    }
}
