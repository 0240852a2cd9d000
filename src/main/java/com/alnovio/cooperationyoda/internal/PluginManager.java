/*
 * Lazily made singleton that maps package id to Plugin. Every access is synchronized on the
 * manager, so OpenPlugin can register from its background thread while other threads look plugins
 * up.
 */
package com.alnovio.cooperationyoda.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide table of the loaded plugins, by package id.
 */
public class PluginManager {

    private static PluginManager instance;

    private final Map<String, Plugin> plugins = new HashMap<>();

    private PluginManager() {
    }

    public static synchronized PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    public synchronized void addPlugin(Plugin plugin) {
        // A plugin with a package id already present replaces the earlier entry.
        plugins.put(plugin.getConfig().getPackageId(), plugin);
    }

    public synchronized Plugin getPlugin(String packageId) {
        return plugins.get(packageId);
    }
}
