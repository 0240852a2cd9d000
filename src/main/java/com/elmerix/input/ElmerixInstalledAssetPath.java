/*
 * Picks the installed APK that holds the asset set for a given version code: the first split
 * containing the version marker and both asset files, otherwise the base APK.
 */
package com.elmerix.input;

import java.io.IOException;
import java.util.zip.ZipFile;

public final class ElmerixInstalledAssetPath {
    private ElmerixInstalledAssetPath() {}

    public static String resolve(String baseApk, String[] splits, int expectedVersion) {
        if (splits != null) for (String path : splits) {
            if (path == null) continue;
            // A split that cannot be opened as a zip is skipped, and try-with-resources closes
            // each one that opens.
            try (ZipFile zip = new ZipFile(path)) {
                if (zip.getEntry("assets/elmerix-classic-assets-v" + expectedVersion + ".marker") != null &&
                    zip.getEntry("assets/r.vlist") != null &&
                    zip.getEntry("assets/r/classic-unified/android/shared.ab") != null) return path;
            } catch (IOException ignored) {
            }
        }
        return baseApk;
    }
}
