/*
 * Builds the set of JavaScript-callable APIs for a web applet host and sends each API's result
 * back through the JS bridge. initApis first registers the built-in host, plugin,
 * storage-provider, storage and dialog APIs. It then adds custom APIs from the client's extension
 * web API manager when not running in the applet process, and finally any APIs supplied by a
 * process client callback. Plugin APIs are found by reflection, so their classes need not be
 * present, and each event's result is delivered by a WebCallbackHandler, which logs it and passes
 * it to the bridge's webCallback.
 */
package com.syvonix.lib.applet.api;

import android.content.ServiceConnection;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.dialog.DialogApi;
import com.syvonix.lib.applet.api.host.HostApis;
import com.syvonix.lib.applet.api.host.PluginApis;
import com.syvonix.lib.applet.api.storage.ExtensionApiProvider;
import com.syvonix.lib.applet.api.storage.StorageApi;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.jsbridge.IJSBridge;
import com.syvonix.lib.applet.jsbridge.JsBridgeImpl;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.remote.ExtensionWebApiService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExtensionApiRegistry extends BaseApisManager implements ServiceConnection {

    public ExtensionApiRegistry(Host host, JsBridgeImpl jsBridge, FinStoreConfig finStoreConfig) {
        super(host, jsBridge, finStoreConfig);
    }

    @Override
    public Class getServiceClass() {
        return ExtensionWebApiService.class;
    }

    @Override
    public void initApis(JsBridgeImpl jsBridge) {
        addBuiltinApi(new HostApis(activity, host));
        registerPluginApis(activity, host);
        // One provider instance is both registered on its own and handed to StorageApi, so both
        // APIs work with the same object.
        ExtensionApiProvider provider = new ExtensionApiProvider(host);
        addBuiltinApi(provider);
        addBuiltinApi(new StorageApi(activity, null, provider, null));
        addBuiltinApi(new DialogApi(host));

        // The client-side registry is read only outside the applet process, while the callback
        // below is consulted in either process.
        if (!FinAppEnv.INSTANCE.isAppletProcess()) {
            Map<String, IApi> externalApis = FinAppClient.INSTANCE.getExtensionWebApiManager().getRegisteredApis();
            addCustomApis(CollectionUtils.Companion.toApiList(externalApis));
        }

        FinAppProcessClient.Callback callback = FinAppProcessClient.INSTANCE.getCallback();
        // A missing callback just means no further custom APIs are added.
        if (callback != null) {
            addCustomApis(callback.getRegisterExtensionWebApis(activity));
        }
    }

    // The location plugins are optional and are only registered when present on the classpath.
    @SuppressWarnings("unchecked")
    private void registerPluginApis(FragmentActivity activity, Host host) {
        List<IApi> pluginApis = new ArrayList<>();
        try {
            // A ClassNotFoundException silently leaves this plugin out; other reflection failures
            // are printed and also leave it out. The class must declare a constructor taking a
            // Host.
            Class clazz = Class.forName("com.syvonix.mop.plugins.apis.location.LocationPlugin");
            Constructor constructor = clazz.getDeclaredConstructor(Host.class);
            IApi iapi = (IApi) constructor.newInstance(host);
            pluginApis.add(iapi);
        } catch (ClassNotFoundException ignored) {
        } catch (IllegalAccessException | InvocationTargetException | InstantiationException |
                NoSuchMethodException e) {
            e.printStackTrace();
        }

        try {
            // The maps variant is tried independently, so either, both or neither plugin may end
            // up in the list.
            Class clazz = Class.forName("com.syvonix.mop.plugins.maps.apis.location.LocationPlugin");
            Constructor constructor = clazz.getDeclaredConstructor(Host.class);
            IApi iapi = (IApi) constructor.newInstance(host);
            pluginApis.add(iapi);
        } catch (ClassNotFoundException ignored) {
        } catch (IllegalAccessException | InvocationTargetException | InstantiationException |
                NoSuchMethodException e) {
            e.printStackTrace();
        }

        // PluginApis is registered even when the list is empty.
        addBuiltinApi(new PluginApis(activity, host, pluginApis));
    }

    @Override
    EventCallback createCallback(Event event, IJSBridge bridge) {
        return new WebCallbackHandler(event, bridge);
    }

    private class WebCallbackHandler extends EventCallback {

        private WebCallbackHandler(Event event, IJSBridge bridge) {
            super(event, bridge);
        }

        @Override
        public void sendResult(IJSBridge bridge, String callbackId, String result) {
            // The full result string is logged under the bridge's tag before it is handed to the
            // page.
            FLog.d(bridge.getBridgeTag(), "webCallback callbackId:" + callbackId + " result:" + result);
            bridge.webCallback(callbackId, result);
        }
    }

}
