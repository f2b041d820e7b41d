/*
 * Wraps a list of plugin APIs so the manager sees one API. Its name list joins the plugins' names,
 * each event goes to a matching plugin, and lifecycle calls and activity results fan out to all of
 * them.
 */
package com.syvonix.lib.applet.api.host;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.host.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The optional plugins' APIs as one API: each event goes to the plugin that serves it, and the
 * lifecycle reaches every plugin.
 */
public class PluginApis extends BaseApi {

    private final List<IApi> plugins;

    public PluginApis(FragmentActivity activity, Host host, List<IApi> plugins) {
        super(activity);
        this.plugins = plugins;
    }

    @Override
    public String[] apis() {
        // Names keep plugin order, and duplicates are kept.
        List<String> names = new ArrayList<>();
        for (IApi plugin : plugins) {
            for (String name : plugin.apis()) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        // The first plugin that lists the event wins. If no plugin lists it, the callback is never
        // called.
        for (IApi plugin : plugins) {
            for (String name : plugin.apis()) {
                if (name.equals(event)) {
                    plugin.invoke(event, param, callback);
                    return;
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // Plugins are created in list order.
        for (IApi plugin : plugins) {
            plugin.onCreate();
        }
    }

    @Override
    public void onDestroy() {
        for (IApi plugin : plugins) {
            plugin.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
        // Every plugin receives every result, with the same callback and in list order, whatever
        // the request code.
        for (IApi plugin : plugins) {
            plugin.onActivityResult(requestCode, resultCode, data, callback);
        }
    }
}
