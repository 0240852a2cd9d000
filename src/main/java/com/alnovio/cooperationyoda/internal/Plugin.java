/*
 * Binds a config to a lazily made class loader. On first request it asks VersionManager which
 * version in the plugin's folder to use, then builds a DexClassLoader over that version's apk and
 * lib folder, with the host's loader as parent. The loader is cached for this object's lifetime,
 * so a later version change only takes effect in a new Plugin.
 */
package com.alnovio.cooperationyoda.internal;

import android.content.Context;

import com.alnovio.cooperationyoda.container.bean.PluginConfig;
import com.alnovio.cooperationyoda.container.bean.PluginDir;
import com.alnovio.cooperationyoda.container.bean.PluginVersion;
import com.alnovio.cooperationyoda.container.exception.SDKException;

import dalvik.system.DexClassLoader;

/**
 * An installed plugin. Its classes load from the version that VersionManager chooses.
 */
public class Plugin {

    private final Context context;
    private final PluginConfig config;
    private ClassLoader classLoader;

    public Plugin(Context context, PluginConfig config) {
        this.context = context;
        this.config = config;
    }

    public PluginConfig getConfig() {
        return config;
    }

    /**
     * synchronized so that two threads asking at once share a single loader.
     */
    public synchronized ClassLoader getClassLoader() {
        if (classLoader == null) {
            PluginVersion version = VersionManager.getInstance().chooseVersion(new PluginDir(context, config.getName()));
            if (version == null) {
                // Nothing is cached on this path, so the next call tries the version lookup again.
                throw new SDKException("plugin " + config.getPackageId() + " is not installed");
            }
            // With the host's loader as parent and standard parent-first delegation, a class
            // present in both the host and the apk resolves to the host's copy.
            classLoader = new DexClassLoader(version.getApkPath(), null, version.getLibDir(), context.getClassLoader());
        }
        return classLoader;
    }
}
