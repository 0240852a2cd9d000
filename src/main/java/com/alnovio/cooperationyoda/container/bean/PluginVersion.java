/*
 * Derives the paths of one installed version from its config. The folder is named by the config's
 * version inside the PluginDir folder, and the apk inside it is named by the config's name.
 */
package com.alnovio.cooperationyoda.container.bean;

import java.io.File;

/**
 * One installed version of a plugin: its folder holds the config JSON, the apk and a lib folder for
 * the native libraries.
 */
public class PluginVersion {

    /**
     * PluginDir looks for this file inside a version folder to decide whether that version is
     * installed.
     */
    static final String CONFIG_FILE = "config.json";

    private final PluginConfig config;
    private final File versionDir;

    public PluginVersion(PluginDir dir, PluginConfig config) {
        this.config = config;
        versionDir = new File(dir.dir, config.getVersion());
    }

    public File configFile() {
        return new File(versionDir, CONFIG_FILE);
    }

    public File getApk() {
        return new File(versionDir, config.getName());
    }

    public String getApkPath() {
        return getApk().getAbsolutePath();
    }

    /**
     * Given as an absolute path string because Plugin passes it to DexClassLoader as the native
     * library search path.
     */
    public String getLibDir() {
        return new File(versionDir, "lib").getAbsolutePath();
    }
}
