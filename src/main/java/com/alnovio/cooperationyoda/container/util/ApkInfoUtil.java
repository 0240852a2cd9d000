/*
 * Picks the plugin's native-library folder from Build.CPU_ABI by its prefix. For example, x86_64
 * maps to x86, and arm64-v8a maps to armeabi-v7a.
 */
package com.alnovio.cooperationyoda.container.util;

import android.content.Context;
import android.os.Build;

public class ApkInfoUtil {

    /**
     * The plugin apk's lib folder for this device: "x86" on an x86 device, else "armeabi-v7a".
     */
    public static String chooseByX86andArm(Context context) {
        return Build.CPU_ABI.startsWith("x86") ? "x86" : "armeabi-v7a";
    }
}
