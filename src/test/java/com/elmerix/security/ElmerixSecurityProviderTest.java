/*
 * Tests the content provider that checks installed packages and launcher entries for blocked tools
 * when the process starts, then rescans on its own worker looper while an activity is resumed. A
 * match kills the process and logs under the ElmerixSecurity tag, which the tests observe through
 * ShadowProcess and ShadowLog. killProcess is followed by System.exit, so a SecurityManager that
 * refuses exit is installed around each test to keep the JVM alive.
 */
package com.elmerix.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.elmerix.input.ElmerixGamepadActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ElmerixSecurityProviderTest {
    private ShadowPackageManager packages;
    /**
     * The manager in place before the test, restored in tearDown.
     */
    private SecurityManager securityManager;

    @Before
    @SuppressWarnings("removal")
    public void setUp() {
        packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        securityManager = System.getSecurityManager();
        // Stops the System.exit that follows killProcess, which would end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Every other permission check passes, so only exit is refused.
            @Override public void checkPermission(Permission permission) {
            }
        });
    }

    @After
    @SuppressWarnings("removal")
    public void tearDown() {
        System.setSecurityManager(securityManager);
    }

    /**
     * A minimal PackageInfo is enough for the provider's package scan to see the name.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
    }

    private static boolean killed() {
        // ShadowProcess records a kill of the current pid instead of ending the JVM.
        return ShadowProcess.wasKilled(Process.myPid());
    }

    private static boolean loggedBlocked() {
        // Matches by message prefix, so only that the block was reported is checked, not its
        // wording after that.
        return ShadowLog.getLogsForTag("ElmerixSecurity").stream().anyMatch(log -> log.msg.startsWith("Access blocked"));
    }

    @Test
    public void aBlockedToolEndsTheProcessAtStart() {
        install("com.dimonvideo.luckypatcher");

        // Creating the provider runs its onCreate, which does the first scan, so the kill is
        // already recorded when this returns.
        Robolectric.setupContentProvider(ElmerixSecurityProvider.class);

        assertTrue(killed());
        assertTrue(loggedBlocked());
    }

    @Test
    public void aLauncherEntryLabelledAsABlockedToolEndsTheProcess() {
        ResolveInfo entry = new ResolveInfo();
        // The package name is not on the list, so only the launcher label can cause the block.
        entry.nonLocalizedLabel = "Lucky Patcher";
        entry.activityInfo = new ActivityInfo();
        entry.activityInfo.packageName = "com.renamed.tool";
        entry.activityInfo.applicationInfo = new ApplicationInfo();
        entry.activityInfo.applicationInfo.packageName = "com.renamed.tool";
        // Registered for MAIN with LAUNCHER, the query a launcher uses to list apps.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), entry);

        Robolectric.setupContentProvider(ElmerixSecurityProvider.class);
        assertTrue(killed());
    }

    @Test
    public void whileAnActivityIsResumedTheScanRepeatsEveryTenSeconds() {
        ElmerixSecurityProvider provider = Robolectric.setupContentProvider(ElmerixSecurityProvider.class);
        // The private worker Handler is read by reflection so its looper's clock can be advanced
        // apart from the main looper.
        Looper worker = ((Handler) ReflectionHelpers.getField(provider, "worker")).getLooper();
        assertFalse(killed());
        Robolectric.buildActivity(ElmerixGamepadActivity.class).setup();
        // Runs the scan scheduled when the activity resumed; the tool is installed only
        // afterwards, so only a later scan can find it.
        shadowOf(worker).idle();
        install("org.sbtools.gameguardian");

        // Nine seconds do not bring the next scan; the tenth does, and that scan kills.
        shadowOf(worker).idleFor(Duration.ofSeconds(9));
        assertFalse(killed());
        shadowOf(worker).idleFor(Duration.ofSeconds(1));
        assertTrue(killed());
    }

    @Test
    public void theScanStopsWhenNoActivityIsResumed() {
        ElmerixSecurityProvider provider = Robolectric.setupContentProvider(ElmerixSecurityProvider.class);
        Looper worker = ((Handler) ReflectionHelpers.getField(provider, "worker")).getLooper();
        ActivityController<ElmerixGamepadActivity> game = Robolectric.buildActivity(ElmerixGamepadActivity.class).setup();
        shadowOf(worker).idle();
        // Pausing the only resumed activity stops the rescans, so 30 seconds on the worker find
        // nothing.
        game.pause();
        install("org.sbtools.gameguardian");

        shadowOf(worker).idleFor(Duration.ofSeconds(30));

        assertFalse(killed());
    }
}
