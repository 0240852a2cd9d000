/*
 * Reads the JSON array of plugin configs from the assets and installs each plugin through
 * InstallUtil. Each plugin that installs is registered in PluginManager, so later lookups by
 * package id find it. Plugins are handled in array order, and a failed install only skips that
 * plugin.
 */
package com.alnovio.cooperationyoda.internal;

import android.content.Context;

import com.alnovio.cooperationyoda.container.bean.PluginConfig;
import com.alnovio.cooperationyoda.container.util.log.Logger;
import com.alnovio.cooperationyoda.internal.util.InstallUtil;
import com.google.gson.Gson;

import java.util.Scanner;

/**
 * Installs the plugins listed in the assets' config file and loads them into PluginManager.
 */
public class OpenPlugin {

    private static final String TAG = "OpenPlugin";

    /** A JSON array of PluginConfig entries. */
    public static final String CONFIG_ASSET = "yoda/plugins.json";

    /**
     * With async false, installs and loads on the calling thread; with true, on a new thread.
     */
    public static void prepare(final Context context, boolean async) {
        if (async) {
            // The new thread calls prepare again with async false, so the work runs once, off the
            // caller's thread. The caller gets no signal when it finishes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    prepare(context, false);
                }
            }).start();
            return;
        }
        PluginConfig[] configs;
        try (Scanner scanner = new Scanner(context.getAssets().open(CONFIG_ASSET), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // asset as one token. A missing asset, an empty file and bad JSON all end in the
            // catch, and then nothing is installed.
            configs = new Gson().fromJson(scanner.useDelimiter("\\A").next(), PluginConfig[].class);
        } catch (Exception e) {
            Logger.e(TAG, "no plugin config: " + e);
            return;
        }
        for (PluginConfig config : configs) {
            boolean installed = InstallUtil.installPlugin(context, config);
            Logger.d(TAG, "install " + config.getPackageId() + " " + installed);
            if (installed) {
                // Building a Plugin does no loading; its class loader is made only on first use.
                PluginManager.getInstance().addPlugin(new Plugin(context, config));
            }
        }
    }
}
