/*
 * Maps a plugin's apk name to its own private folder, creating it on construction. It lists the
 * version subfolders, deletes a version's whole folder tree, and rebuilds a PluginVersion from the
 * config.json saved in a version folder. PluginVersion reads the package-private dir field, so
 * both classes share one layout: plugins, then the name without ".apk", then the version.
 */
package com.alnovio.cooperationyoda.container.bean;

import android.content.Context;
import android.text.TextUtils;

import com.alnovio.cooperationyoda.container.util.log.Logger;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * One folder per plugin in the app's private storage, holding a folder per installed version and
 * VersionManager's properties file.
 */
public class PluginDir {

    private static final String TAG = "PluginDir";

    private final String name;
    /**
     * Package-private so PluginVersion, in the same package, can place its version folder inside
     * it.
     */
    final File dir;

    public PluginDir(Context context, String name) {
        this.name = name;
        // Named without ".apk", so that InstallUtil's ".apk" to ".build" swap only touches the file
        // name inside it.
        dir = new File(context.getDir("plugins", Context.MODE_PRIVATE), name.replace(".apk", ""));
        // The result of mkdirs is ignored, so building a PluginDir for a folder that already
        // exists changes nothing.
        dir.mkdirs();
    }

    public String getName() {
        return name;
    }

    public File configFile() {
        return new File(dir, "version.properties");
    }

    /**
     * Every subfolder counts as a version, whatever its name, and the properties file is skipped
     * because it is not a directory. The list is empty when listFiles returns null.
     */
    public List<File> listVersions() {
        List<File> versions = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    versions.add(file);
                }
            }
        }
        return versions;
    }

    public boolean deleteVersion(String version) {
        // An empty version would make versionDir the plugin folder itself, and delete would then
        // remove every version and the properties file.
        if (TextUtils.isEmpty(version)) {
            return false;
        }
        File versionDir = new File(dir, version);
        delete(versionDir);
        // Success means the folder is gone afterwards, so a version that never existed also
        // reports true.
        return !versionDir.exists();
    }

    /**
     * Children are deleted before their folder because File.delete fails on a non-empty directory.
     * For a plain file listFiles returns null, so only the file is deleted, and single failures
     * are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Built from the config JSON that the install wrote into that version's folder; null when the
     * version is not installed.
     */
    public PluginVersion getPluginVersion(String version) {
        if (TextUtils.isEmpty(version)) {
            return null;
        }
        File configFile = new File(new File(dir, version), PluginVersion.CONFIG_FILE);
        if (!configFile.exists()) {
            return null;
        }
        try {
            String json = new String(Files.readAllBytes(configFile.toPath()), "UTF-8");
            // Gson returns null for an empty file, and PluginVersion's constructor then throws.
            // That error, like any read or parse error, lands in the catch, so callers see null in
            // every failing case.
            return new PluginVersion(this, new Gson().fromJson(json, PluginConfig.class));
        } catch (Exception e) {
            Logger.e(TAG, "getPluginVersion " + version + ": " + e);
            return null;
        }
    }
}
