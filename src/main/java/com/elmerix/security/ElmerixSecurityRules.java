/*
 * Holds the blocked package names and a matcher that the provider calls with a package name, a
 * label or both.
 */
package com.elmerix.security;

import java.util.Locale;

public final class ElmerixSecurityRules {
    public static final String[] PACKAGES = {
            "org.sbtools.gameguardian",
            "com.gameguardian",
            "com.gameguardian.daemon",
            "com.dimonvideo.luckypatcher",
            "com.chelpus.lackypatch",
            "com.forpda.lp",
            "com.android.vending.billing.InAppBillingService.COIN",
            "com.android.vending.billing.InAppBillingService.LUCK",
            "com.android.vending.billing.InAppBillingService.BIND"
    };

    private ElmerixSecurityRules() {
    }

    public static boolean blocked(String packageName, String label) {
        if (packageName != null) {
            for (String blocked : PACKAGES) if (blocked.equals(packageName)) return true;
        }
        // A null package skips the list and a null label yields false. The label is lowercased
        // with Locale.ROOT and stripped of spaces, no-break spaces and zero-width spaces, so
        // "Lucky Patcher" becomes "luckypatcher" and matches.
        if (label == null) return false;
        String normalized = label.toLowerCase(Locale.ROOT)
                .replace(" ", "")
                .replace("\u00A0", "")
                .replace("\u200B", "")
                .trim();
        return normalized.equals("gameguardian") || normalized.equals("luckypatcher");
    }
}
