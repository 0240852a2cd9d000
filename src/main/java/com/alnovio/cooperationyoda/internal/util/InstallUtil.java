/*
 * Installs a plugin's apk from the app's assets into its plugin directory, records its version and
 * base flag, and writes its config as JSON. A file named like the apk but ending in ".build" holds
 * a build time as an integer on its first line. The packaged build time is compared with the one
 * stored beside the installed apk. The apk is copied, and native libraries released, only when the
 * packaged time is later. Any failure while reading a build time counts as 0.
 */
package com.alnovio.cooperationyoda.internal.util;

import android.content.Context;

import com.google.gson.Gson;
import com.alnovio.cooperationyoda.container.bean.PluginConfig;
import com.alnovio.cooperationyoda.container.bean.PluginDir;
import com.alnovio.cooperationyoda.container.bean.PluginVersion;
import com.alnovio.cooperationyoda.container.util.FileUtils;
import com.alnovio.cooperationyoda.container.util.SoLibUtil;
import com.alnovio.cooperationyoda.container.util.log.Logger;
import com.alnovio.cooperationyoda.internal.VersionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class InstallUtil {
    private static final String TAG = "InstallUtil";

    /**
     * A missing asset throws inside the try and yields 0.
     */
    public static int getCurrPackageBuildTime(Context context, String assetFile) {
        int buildTime = 0;
        try {
            InputStream buildStream = context.getAssets().open(assetFile);
            buildTime = getBuildTime(buildStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buildTime;
    }



    /**
     * Returns 0 when no build file has been stored yet, so any packaged build time above 0
     * triggers a copy.
     */
    public static int getOldBuildTime(Context context, String buildFile) {
        File file = new File(buildFile);
        if (!file.exists()) {
            return 0;
        }
        try {
            InputStream oldInputStream = new FileInputStream(file);
            return getBuildTime(oldInputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Only the first line is parsed. A null line from an empty stream, or a non-numeric one,
     * throws inside the try and yields 0.
     */
    public static int getBuildTime(InputStream in) {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(in));
            String readLine = bufferedReader.readLine();
            bufferedReader.close();
            if (readLine.length() > 0) {
                return  Integer.parseInt(readLine);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    public static boolean installPlugin(Context context, PluginConfig config) {

        String pluginName = config.getName();


        PluginDir pluginDir = new PluginDir(context, pluginName);


        String currentVersion = config.getVersion();

        Logger.d(TAG, "set currentVersion=  " + currentVersion);

        // Version and base flag are written before the build-time check, so they are recorded even
        // when the copy is skipped.
        VersionManager.getInstance().writeCurVersion(pluginDir, currentVersion);
        VersionManager.getInstance().writeIsBasePlugin(pluginDir, config.isBase());


        Gson gson = new Gson();
        PluginVersion pluginVersion = new PluginVersion(pluginDir, config);

        String configJson = gson.toJson(config);
        FileUtils.writeString2File(pluginVersion.configFile(), configJson);


        String assetFilePath = config.getAssetsPath();
        // The prefix is joined with no separator. For example, prefix "plugins/" and name
        // "core.apk" give "plugins/core.apk".
        String assetFile = pluginName;
        if (assetFilePath != null) {
            assetFile = assetFilePath + pluginName;
        }

        Logger.d(TAG, "assetFile== " + assetFile);

        // Every ".apk" in the path is replaced, so "plugins/core.apk" becomes
        // "plugins/core.build".
        String buildFilePath = assetFile.replace(".apk", ".build");
        int currPackageBuildTime = getCurrPackageBuildTime(context, buildFilePath);
        String oldBuildFilePath = pluginVersion.getApkPath().replace(".apk", ".build");
        int oldBuildTime = getOldBuildTime(context, oldBuildFilePath);

        // An equal or older packaged build means the installed apk is kept, and the method reports
        // success without copying.
        if (currPackageBuildTime <= oldBuildTime) {
            Logger.d(TAG, "installPlugin: package is the same currPackageBuildTime=" + currPackageBuildTime
                    + "oldBuildTime=" + oldBuildTime + " ");
            return true;
        }

        Logger.d(TAG, "installPlugin: need copy package currPackageBuildTime=" + currPackageBuildTime +
                "oldBuildTime=" + oldBuildTime + " ");


        boolean result = FileUtils.copyFile4Assets(context, assetFile, pluginVersion.getApk());

        boolean resultSo = true;

        if (config.isHasSoLib()) {
            // Native libraries are extracted from the freshly copied apk into this version's lib
            // directory.
            resultSo = SoLibUtil.releaseSoFile(context, pluginVersion.getApk(), pluginVersion.getLibDir());
        }

        // Stores the packaged build time beside the installed apk, so the next install compares
        // against it; after a failed copy it is not stored, so the next install copies again.
        if (result && resultSo) {
            FileUtils.copyFile4Assets(context, buildFilePath, new File(oldBuildFilePath));
        }

        return result && resultSo;

    }
}
