/*
 * Reads and sets single keys of a Java properties file. Each call reloads the whole file, so
 * nothing is cached and a set is a read-modify-write of all keys. A missing or unreadable file
 * reads as empty, with the read error logged.
 */
package com.alnovio.cooperationyoda.container.util;

import com.alnovio.cooperationyoda.container.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropertiesUtil {

    private static final String TAG = "PropertiesUtil";

    /**
     * Returns null when the file or the key is missing.
     */
    public static String getProperties(File file, String key) {
        return load(file).getProperty(key);
    }

    /**
     * Rewrites the file with the key set, keeping the other keys.
     */
    public static void setProperties(File file, String key, String value) {
        Properties properties = load(file);
        // Properties is a Hashtable, so a null key or value throws NullPointerException here,
        // before the file is opened for writing.
        properties.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(file)) {
            // store writes a date comment line and then every key, escaped for the properties
            // format. Write errors are only logged, so callers cannot tell that a write failed.
            properties.store(out, null);
        } catch (IOException e) {
            Logger.e(TAG, "setProperties " + file + ": " + e);
        }
    }

    private static Properties load(File file) {
        Properties properties = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                Logger.e(TAG, "getProperties " + file + ": " + e);
            }
        }
        return properties;
    }
}
