/*
 * Reads and writes per-plugin properties in a plugin directory's config file: the current version,
 * the previous version and a base-plugin flag. Current versions are also cached in memory, keyed
 * by config file. updateCurVersion moves the current version into the old slot before setting the
 * new one, and rollback reverses this by promoting the old slot and clearing it.
 */
package com.alnovio.cooperationyoda.internal;

import android.text.TextUtils;

import com.alnovio.cooperationyoda.container.bean.PluginDir;
import com.alnovio.cooperationyoda.container.bean.PluginVersion;
import com.alnovio.cooperationyoda.container.util.PropertiesUtil;
import com.alnovio.cooperationyoda.container.util.log.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide holder of each plugin's current and previous version, both stored in the plugin
 * directory's config file under CURRENT_VERSION and OLD_VERSION.
 */
public class VersionManager {

    /**
     * BasePlugin and OTHER_PLUGIN are the two values stored under IS_BASE_PLUGIN: "0" marks a base
     * plugin and "1" any other.
     */
    public static final String OTHER_PLUGIN = "1";
    public static final String BasePlugin = "0";
    public static final String OLD_VERSION = "oldVersion";
    public static final String CURRENT_VERSION = "currentVersion";
    public static final String IS_BASE_PLUGIN = "is_base_plugin";
    /**
     * Shared by every caller of the singleton. writeCurVersion and rollback update it together
     * with the file.
     */
    private final Map<File, String> mCurrentVersions = new HashMap<>();

    private static VersionManager instance;

    private static final String TAG = "VersionManager";

    private VersionManager() {
    }

    public static synchronized VersionManager getInstance() {
        if (instance == null) {
            instance = new VersionManager();
        }
        return instance;

    }

    /**
     * Looks the version up by the cached or stored current version name. What happens when none is
     * stored is up to PluginDir.getPluginVersion.
     */
    public PluginVersion chooseVersion(PluginDir dir) {
        String currentVersion = getCurVersion(dir);
        Logger.d(TAG, "get currentVersion=  " + currentVersion);
        return dir.getPluginVersion(currentVersion);
    }

    public String getCurVersion(PluginDir dir) {
        // The first non-empty value is cached, per plugin directory, for the life of the instance
        // and returned without rereading the file.
        String currentVersion = mCurrentVersions.get(dir.configFile());
        if (!TextUtils.isEmpty(currentVersion)) {
            return currentVersion;
        }
        currentVersion =  PropertiesUtil.getProperties(dir.configFile(), CURRENT_VERSION);
        mCurrentVersions.put(dir.configFile(), currentVersion);
        return currentVersion;
    }

    public void writeCurVersion(PluginDir dir, String version) {
        // Empty versions and the version already current are skipped, so the file is only
        // rewritten on a real change. That comparison also fills the cache.
        if (TextUtils.isEmpty(version) || version.equals(getCurVersion(dir))) {
            return;
        }
        PropertiesUtil.setProperties(dir.configFile(), CURRENT_VERSION, version);
        mCurrentVersions.put(dir.configFile(), version);
    }

    public void updateCurVersion(PluginDir dir, String version) {
        if (TextUtils.isEmpty(version)) {
            Logger.i(TAG, "updateCurVersion newVersion is empty");
            return;
        }
        boolean result = true;

        // With more than two versions on disk, the version recorded as old is deleted before the
        // old slot is overwritten below.
        if (dir.listVersions().size() > 2) {
            String oldVersion = PropertiesUtil.getProperties(dir.configFile(), OLD_VERSION);
            if (TextUtils.isEmpty(oldVersion)) {
                Logger.e(TAG, " oldVersion is empty can not delete");
            }

            result = dir.deleteVersion(oldVersion);
            Logger.i(TAG, "updateCurVersion: delete old version  " + result);
        }
        // The current version is read before writeCurVersion replaces it, then stored as the old
        // one. For example, current 2 and new 3 leave current 3 and old 2.
        String currentVersion = getCurVersion(dir);
        writeCurVersion(dir, version);
        //configuration old version
        PropertiesUtil.setProperties(dir.configFile(), OLD_VERSION, currentVersion);
    }

    public void rollback(PluginDir dir) {
        String oldVer = PropertiesUtil.getProperties(dir.configFile(), OLD_VERSION);
        if (TextUtils.isEmpty(oldVer)) {
            Logger.e(TAG, "rollback: local only one version " + dir.getName());
            return;
        }
        // Setting the cache makes getCurVersion return the rolled-back version at once. Clearing
        // OLD_VERSION makes a second rollback only log and return.
        mCurrentVersions.put(dir.configFile(), oldVer);
        PropertiesUtil.setProperties(dir.configFile(), CURRENT_VERSION, oldVer);
        PropertiesUtil.setProperties(dir.configFile(), OLD_VERSION, "");
    }

    public void writeIsBasePlugin(PluginDir dir, boolean isBasePlugin) {
        PropertiesUtil.setProperties(dir.configFile(), IS_BASE_PLUGIN, isBasePlugin ? BasePlugin : OTHER_PLUGIN);
    }

    public boolean isBasePlugin(PluginDir dir) {
        String isBase = PropertiesUtil.getProperties(dir.configFile(), IS_BASE_PLUGIN);
        return BasePlugin.equals(isBase);
    }

    /**
     * Only drops the singleton reference, so the next getInstance builds a manager with an empty
     * cache.
     */
    public void close() {
        instance = null;
    }
}
