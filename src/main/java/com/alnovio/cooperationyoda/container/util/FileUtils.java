/*
 * Writes to disk from a string, an asset or any stream. The first two funnel into copyToFile,
 * which makes the parent folders, copies through a buffer and logs. Every failure is logged and
 * returned as false rather than thrown.
 */
package com.alnovio.cooperationyoda.container.util;

import android.content.Context;

import com.alnovio.cooperationyoda.container.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Each write returns true on success and makes the missing parent folders first.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    public static boolean writeString2File(File file, String content) {
        try {
            // The catch exists because getBytes with a charset name declares
            // UnsupportedEncodingException. The in-memory stream then lets copyToFile handle the
            // actual write.
            return copyToFile(new ByteArrayInputStream(content.getBytes("UTF-8")), file);
        } catch (IOException e) {
            Logger.e(TAG, "writeString2File " + file + ": " + e);
            return false;
        }
    }

    public static boolean copyFile4Assets(Context context, String assetFile, File dst) {
        try {
            // Opening the asset, for example a missing one, can throw before copyToFile gets the
            // stream, which is why this method has its own catch. Once the stream is handed over,
            // copyToFile closes it.
            return copyToFile(context.getAssets().open(assetFile), dst);
        } catch (IOException e) {
            Logger.e(TAG, "copyFile4Assets " + assetFile + ": " + e);
            return false;
        }
    }

    /**
     * Copies the stream into the file and closes the stream.
     */
    public static boolean copyToFile(InputStream in, File dst) {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked. If it fails, the FileOutputStream below throws
            // and the method returns false.
            parent.mkdirs();
        }
        // Both streams are resources, so the caller's stream is closed even when opening the
        // output fails. An existing file is truncated and overwritten.
        try (InputStream input = in; OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            Logger.e(TAG, "copyToFile " + dst + ": " + e);
            return false;
        }
    }
}
