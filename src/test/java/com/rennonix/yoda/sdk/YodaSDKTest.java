/*
 * Tests the YodaSDK facade. It holds calls made before prepare finishes, installs the core plugin
 * APK under the app's private plugins directory on a background thread, and loads it through a
 * DexClassLoader. It then replays the held calls against the loaded implementation, reached as
 * privateSdkImpl. Each test resets the static singletons and the version cache so the SDK starts
 * as in a new process, and plugin fields are read by reflection to see what reached the plugin.
 */
package com.rennonix.yoda.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alnovio.cooperationyoda.container.PluginLayoutInflater;
import com.alnovio.cooperationyoda.container.bean.PluginDir;
import com.alnovio.cooperationyoda.container.util.PropertiesUtil;
import com.alnovio.cooperationyoda.container.util.ReflectUtils;
import com.alnovio.cooperationyoda.internal.OpenPlugin;
import com.alnovio.cooperationyoda.internal.PluginManager;
import com.alnovio.cooperationyoda.internal.VersionManager;
import com.rennonix.sdk.IYodaSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dalvik.system.DexClassLoader;

@RunWith(RobolectricTestRunner.class)
public class YodaSDKTest {
    private Application app;
    private IYodaSDK sdk;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The game's process starts each test anew: no SDK, no cached version.
        ReflectionHelpers.setStaticField(YodaSDK.class, "sInstance", null);
        ReflectionHelpers.setStaticField(PluginManager.class, "instance", null);
        VersionManager.getInstance().close();
        // What every phone's serial reads from Android 8.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "unknown");
        sdk = YodaSDK.sharedInstance();
    }

    /**
     * The callback arrives through the main looper while installation runs on another thread, so
     * the loop sleeps and idles the looper until "prepared" appears, for at most about five
     * seconds (500 rounds of 10 ms).
     */
    private void prepareAndWait() throws InterruptedException {
        sdk.prepare(app, 7, "public-key", () -> calls.add("prepared"));
        for (int i = 0; i < 500 && !calls.contains("prepared"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("plugin loaded", calls.contains("prepared"));
    }

    private Object core(String field) {
        // ReflectUtils follows the dotted path from the sdk, so this reads a field of the loaded
        // plugin implementation.
        return ReflectUtils.getFieldValues(sdk, "privateSdkImpl." + field);
    }

    @Test
    public void prepareInstallsAndLoadsTheCorePluginThenRunsQueuedCallsInOrder() throws Exception {
        // These calls come before prepare and are held, then replayed in order after "prepared",
        // which is why the window and close callbacks follow it.
        sdk.setDevMode(1);
        sdk.createWindow(app, error -> calls.add("created " + error.code));
        sdk.setOnCloseCallback(() -> calls.add("closed"));
        sdk.close();
        assertEquals("sdk build:40582_2018-09-12 18:24:18", sdk.getVersionInfo());

        prepareAndWait();

        assertEquals(Arrays.asList("prepared", "created 0", "closed"), calls);
        assertEquals(1, core("devMode"));
        assertEquals(7, core("appId"));
        assertSame(app, core("hostContext"));
        assertSame(ReflectUtils.getFieldValues(sdk, "privateSdkImpl"), core("instance"));
        assertTrue(core("context") instanceof SDKContextWrapper);
        assertFalse(sdk.isCreatedWindow());
        // Once the plugin is loaded, its own version is appended to the SDK's build string.
        assertTrue(sdk.getVersionInfo().endsWith(" core stand-in 1.0.0"));

        // The install lands in plugins/yodacore/1.0.0 with the APK, a build file holding the build
        // number, config.json and the native library under lib.
        File version = new File(app.getDir("plugins", Context.MODE_PRIVATE), "yodacore/1.0.0");
        assertTrue(new File(version, "yodacore.apk").isFile());
        assertEquals("1", new String(Files.readAllBytes(new File(version, "yodacore.build").toPath())).trim());
        assertTrue(new File(version, "config.json").isFile());
        // The copied library depends on the ABI: x86 devices get x86 and all others armeabi-v7a,
        // and the library's text names that ABI between spaces.
        String abi = Build.CPU_ABI.startsWith("x86") ? "x86" : "armeabi-v7a";
        String so = new String(Files.readAllBytes(new File(version, "lib/libyodacore.so").toPath()));
        assertTrue(so, so.contains(" " + abi + " "));
        PluginDir dir = new PluginDir(app, "yodacore.apk");
        // config.json records 1.0.0 as the current version, which VersionManager uses to recognise
        // the base plugin.
        assertEquals("1.0.0", PropertiesUtil.getProperties(dir.configFile(), VersionManager.CURRENT_VERSION));
        assertTrue(VersionManager.getInstance().isBasePlugin(dir));

        // A second prepare after loading is ignored: the app ID stays 7 and its callback never
        // runs.
        sdk.prepare(app, 8, "public-key", () -> calls.add("prepared again"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, core("appId"));
        assertFalse(calls.contains("prepared again"));
    }

    @Test
    public void anEmulatorGetsNoPluginAndLoginIsRefused() throws Exception {
        // An emulator fingerprint makes prepare skip the install, so the held login fails with
        // code -1 and a toast, and no plugin files are written.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_arm64/emu64a:15/AE3A.240806.005/1:user/release-keys");
        sdk.prepare(app, 7, "public-key", () -> calls.add("prepared"));
        sdk.login(app, "guid", "open-id", "token", error -> calls.add("login " + error.code));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("login -1"), calls);
        assertEquals("你的系统暂时不支持观看直播", ShadowToast.getTextOfLatestToast());
        assertNull(ReflectUtils.getFieldValues(sdk, "privateSdkImpl"));
        assertFalse(new File(app.getDir("plugins", Context.MODE_PRIVATE), "yodacore/1.0.0").exists());
    }

    @Test
    public void callsAfterLoadingReachThePlugin() throws Exception {
        prepareAndWait();

        sdk.login(app, "guid", "open-id", "token", error -> calls.add("login " + error.code));
        assertTrue(core("context") instanceof SDKContextWrapper);
        sdk.setOnCloseCallback(() -> calls.add("closed"));
        // With the plugin loaded, calls go straight to it and their callbacks are recorded without
        // the looper being idled.
        sdk.createWindowWithMiniButtonOrigin(app, 1, 10, 20, error -> calls.add("mini " + error.code));
        sdk.maximizeWindow();
        assertTrue(sdk.isCreatedWindow());
        sdk.close();
        assertFalse(sdk.isCreatedWindow());
        sdk.setSkinInfo("https://skin.example/blue", "on");
        sdk.setDevMode(1);
        sdk.onPause();
        // onPause and onResume set and clear the plugin's paused flag.
        assertEquals(true, core("paused"));
        sdk.onResume();

        assertEquals(Arrays.asList("prepared", "login 0", "mini 0", "closed"), calls);
        assertEquals(false, core("paused"));
        assertEquals("on", core("skinStatus"));
        assertEquals(1, core("devMode"));
    }

    @Test
    public void pluginContextInflatesLayoutsThroughThePluginClassLoader() throws Exception {
        prepareAndWait();
        // A wrapper naming the core plugin's package gets its class loader and layout inflater
        // from that loaded plugin.
        SDKContextWrapper context = new SDKContextWrapper(app, "com.rennonix.yoda.core");

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(android.R.layout.simple_list_item_1, null);

        assertTrue(inflater instanceof PluginLayoutInflater);
        assertTrue(view instanceof TextView);
        assertTrue(context.getClassLoader() instanceof DexClassLoader);
        // It is the same loader instance PluginManager holds, so inflated views and plugin classes
        // come from one loader.
        assertSame(PluginManager.getInstance().getPlugin("com.rennonix.yoda.core").getClassLoader(), context.getClassLoader());
    }

    @Test
    public void aFailedInstallIsCopiedAgainByTheNextPrepare() throws Exception {
        File apk = new File(app.getDir("plugins", Context.MODE_PRIVATE), "yodacore/1.0.0/yodacore.apk");
        // A directory at the APK's path makes the file copy fail.
        assertTrue(apk.mkdirs()); // the apk can't be written, as on a full disk
        sdk.prepare(app, 7, "public-key", () -> calls.add("prepared"));
        // The SDK clears applicationContext when the failed attempt ends; the loop waits for that
        // for at most about five seconds.
        for (int i = 0; i < 500 && ReflectUtils.getFieldValues(sdk, "applicationContext") != null; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(calls.contains("prepared"));

        // With the obstacle gone, the next prepare copies the APK again instead of trusting the
        // version directory that already exists.
        assertTrue(apk.delete());
        prepareAndWait();

        assertTrue(apk.isFile());
    }

    @Test
    public void aSecondInstallWithTheSameBuildNumberCopiesNothing() {
        // The first call installs; the second sees the same build number and copies nothing, so
        // the deleted APK stays missing.
        OpenPlugin.prepare(app, false);
        File apk = new File(app.getDir("plugins", Context.MODE_PRIVATE), "yodacore/1.0.0/yodacore.apk");
        assertTrue(apk.delete());

        OpenPlugin.prepare(app, false);

        assertFalse(apk.exists());
    }
}
