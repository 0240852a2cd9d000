/*
 * Android creates this content provider when the process starts, and its onCreate runs a
 * synchronous check that ends the process if a listed package is installed or a launcher app
 * matches the rules. It then starts a background handler thread and registers activity lifecycle
 * callbacks. Each resume bumps a counter and reposts the scan, which repeats the check every ten
 * seconds while some activity is resumed and nothing has been blocked. Pausing the last activity
 * cancels pending scans.
 */
package com.elmerix.security;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ElmerixSecurityProvider extends ContentProvider {
    /**
     * Set once by terminate; the scan conditions and terminate both read it, so only one shutdown
     * runs and scanning stops afterwards.
     */
    private final AtomicBoolean blocked = new AtomicBoolean();
    private Context app;
    private Handler worker;
    /**
     * Count of resumed activities, written by the lifecycle callbacks and read by the scan on the
     * worker thread.
     */
    private volatile int resumed;
    private final Runnable scan = new Runnable() {
        @Override public void run() {
            if (resumed > 0 && !blocked.get()) check();
            // Reschedules itself only while an activity is still resumed and nothing is blocked,
            // so the loop ends on its own.
            if (resumed > 0 && !blocked.get()) worker.postDelayed(this, 10_000L);
        }
    };

    @Override public boolean onCreate() {
        // The application context is kept because the cast to Application below needs it.
        app = getContext().getApplicationContext();
        // This first check runs before the worker thread exists, on the thread that calls
        // onCreate.
        check();
        HandlerThread thread = new HandlerThread("ElmerixSecurity");
        thread.start();
        worker = new Handler(thread.getLooper());
        ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) {
                resumed++;
                // Removing before posting keeps repeated resumes from stacking parallel scan
                // loops.
                worker.removeCallbacks(scan);
                worker.post(scan);
            }

            @Override public void onActivityPaused(Activity activity) {
                // Clamped so that a pause without a matching resume cannot drive the count below
                // zero.
                resumed = Math.max(0, resumed - 1);
                if (resumed == 0) worker.removeCallbacks(scan);
            }

            @Override public void onActivityCreated(Activity activity, Bundle state) {}

            @Override public void onActivityStarted(Activity activity) {}

            @Override public void onActivityStopped(Activity activity) {}

            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

            @Override public void onActivityDestroyed(Activity activity) {}
        });
        return true;
    }

    /**
     * Two passes: an exact lookup of each listed package, then a scan of launcher activities by
     * package and label.
     */
    private void check() {
        PackageManager packageManager = app.getPackageManager();
        for (String name : ElmerixSecurityRules.PACKAGES) {
            try {
                // Succeeds only when the package is installed. NameNotFoundException means it is
                // absent and the loop moves on. Other runtime errors are logged and the next name
                // is tried.
                packageManager.getApplicationInfo(name, 0);
                terminate();
                return;
            } catch (PackageManager.NameNotFoundException ignored) {
            } catch (RuntimeException unavailable) {
                Log.w("ElmerixSecurity", "Package query unavailable");
            }
        }
        try {
            for (ResolveInfo resolved : packageManager.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
                if (resolved.activityInfo == null) continue;
                ApplicationInfo info = resolved.activityInfo.applicationInfo;
                // Entries without application info are skipped, and so is this app's own package.
                if (info == null || app.getPackageName().equals(info.packageName)) continue;
                CharSequence application = packageManager.getApplicationLabel(info);
                CharSequence installed = resolved.loadLabel(packageManager);
                // The first call tests the package and application label; the second tests only
                // the activity's launcher label, which can differ from the application label.
                if (ElmerixSecurityRules.blocked(
                        info.packageName,
                        application == null ? null : application.toString())
                        || ElmerixSecurityRules.blocked(
                        null,
                        installed == null ? null : installed.toString())) {
                    terminate();
                    return;
                }
            }
        } catch (RuntimeException unavailable) {
            Log.w("ElmerixSecurity", "Launcher query unavailable");
        }
    }

    private void terminate() {
        // compareAndSet lets only the first caller through; later calls from either thread return
        // at once.
        if (!blocked.compareAndSet(false, true)) return;
        Log.e("ElmerixSecurity", "Access blocked: incompatible game modification tool detected");
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * No data is served: query and getType return null, insert returns null, and delete and update
     * report zero rows.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
