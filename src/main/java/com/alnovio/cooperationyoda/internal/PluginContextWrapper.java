/*
 * Wraps a host context and answers getClassLoader with the loader of the plugin registered under
 * packageId. Code that loads classes through the context, such as PluginLayoutInflater, then
 * reaches the plugin's classes.
 */
package com.alnovio.cooperationyoda.internal;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Context for a plugin's code: classes come from the plugin's class loader once the plugin is
 * loaded.
 */
public class PluginContextWrapper extends ContextWrapper {

    private final String packageId;

    public PluginContextWrapper(Context base, String packageId) {
        super(base);
        this.packageId = packageId;
    }

    @Override
    public ClassLoader getClassLoader() {
        // Plugin.getClassLoader can throw SDKException when no version is installed. Until
        // OpenPlugin registers the plugin, the host's loader is returned instead.
        Plugin plugin = PluginManager.getInstance().getPlugin(packageId);
        if (plugin != null) {
            return plugin.getClassLoader();
        }
        return super.getClassLoader();
    }
}
