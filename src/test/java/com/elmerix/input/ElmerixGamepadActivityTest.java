/*
 * Tests how the gamepad activity turns Android key and motion events into a static snapshot array.
 * Index 0 holds the latched controller's device ID, or -1 when none is latched, index 1 a button
 * bitmask stored as a float, and indices 2 to 5 the left and right stick axes. Two fake
 * controllers are registered with the input manager, one reporting an AXIS_Z range, and events are
 * dispatched straight into the activity as its window would. Further cases cover trigger
 * hysteresis, latching to the first controller, clearing on focus loss, pause and disconnect, and
 * choosing which APK path holds this version's assets.
 */
package com.elmerix.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ElmerixGamepadActivityTest {
    /**
     * Device IDs for the fake controllers; only OTHER_PAD gets a Z axis range.
     */
    private static final int PAD = 5;
    private static final int OTHER_PAD = 6;
    /**
     * Button bits as the snapshot packs them: A is bit 12, L2 bit 10, R2 bit 11; bits 1 and 2 come
     * from the hat in the first test.
     */
    private static final int A = 1 << 12;
    private static final int L2 = 1 << 10;
    private static final int R2 = 1 << 11;

    private Application app;
    private ActivityController<ElmerixGamepadActivity> controller;
    private ElmerixGamepadActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        addDevice(PAD, false);
        addDevice(OTHER_PAD, true);
        // Launched as the launcher does, from the manifest's MAIN/LAUNCHER entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry names this activity, so the test starts the
        // same activity the launcher would.
        assertEquals(ElmerixGamepadActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(ElmerixGamepadActivity.class, launch).setup();
        activity = controller.get();
    }

    private void addDevice(int id, boolean zRange) {
        InputDevice.Builder builder = new InputDevice.Builder().setId(id).setName("pad " + id)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        // A Z range on the joystick source marks a controller whose right stick reports on Z and
        // RZ instead of RX and RY.
        if (zRange) builder.addMotionRange(MotionEvent.AXIS_Z, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f);
        // Registering through the shadow InputManager lets InputDevice.getDevice(id) find the
        // device, which move depends on.
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(builder.build());
    }

    private boolean key(int device, int action, int code, int source) {
        // The return value is whether the activity consumed the event, which several tests assert.
        return activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, device, 0, 0, source));
    }

    /** Axis values in pairs: axis, value. */
    private boolean move(int device, float... axes) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // Even positions are axis constants cast back to int and odd positions their values, so
        // move(PAD, AXIS_X, .5f) sets X to 0.5.
        for (int i = 0; i < axes.length; i += 2) coords.setAxisValue((int) axes[i], axes[i + 1]);
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, device, 0, InputDevice.SOURCE_JOYSTICK, 0);
        // Robolectric's InputEvent.getDevice answers only what it is given.
        shadowOf(event).setDevice(InputDevice.getDevice(device));
        return activity.dispatchGenericMotionEvent(event);
    }

    /**
     * Expected snapshot for PAD, in the snapshot's order: device, button mask, then left X, left
     * Y, right X, right Y.
     */
    private static float[] pad(int buttons, float lx, float ly, float rx, float ry) {
        return new float[] {PAD, buttons, lx, ly, rx, ry};
    }

    @Test
    public void controllerButtonsHatTriggersAndSticksFillTheSnapshot() {
        assertTrue(key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
        // LTRIGGER at 0.3 and GAS at 0.9 both reach the press level, so L2 and R2 are set along
        // with the hat bits from HAT_X -1 and HAT_Y 1.
        assertTrue(move(PAD, MotionEvent.AXIS_X, .5f, MotionEvent.AXIS_Y, -.25f,
                MotionEvent.AXIS_RX, .1f, MotionEvent.AXIS_RY, .2f,
                MotionEvent.AXIS_HAT_X, -1f, MotionEvent.AXIS_HAT_Y, 1f,
                MotionEvent.AXIS_LTRIGGER, .3f, MotionEvent.AXIS_GAS, .9f));

        // Y axes are negated and X axes pass through: left Y of -0.25 is stored as 0.25 and right
        // Y of 0.2 as -0.2.
        assertArrayEquals(pad(A | 1 << 2 | 1 << 1 | L2 | R2, .5f, .25f, .1f, -.2f),
                ElmerixGamepadActivity.snapshot(), 0f);

        key(PAD, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
        // Releasing A clears only its bit; the hat and trigger bits stay set because no new motion
        // event has changed them.
        assertEquals(L2 | R2 | 1 << 2 | 1 << 1, ElmerixGamepadActivity.snapshot()[1], 0f);
    }

    @Test
    public void triggersHoldBelowTheirPressThresholdAndClearAtIt() {
        // Traces the hysteresis: 0.2 from rest does not press L2, 0.3 presses it, 0.2 then keeps
        // it held, and 0.16 releases it, so pressing needs more than releasing allows.
        move(PAD, MotionEvent.AXIS_BRAKE, .2f);
        assertEquals(0, ElmerixGamepadActivity.snapshot()[1], 0f);
        move(PAD, MotionEvent.AXIS_BRAKE, .3f);
        move(PAD, MotionEvent.AXIS_BRAKE, .2f);
        assertEquals(L2, ElmerixGamepadActivity.snapshot()[1], 0f);
        move(PAD, MotionEvent.AXIS_BRAKE, .16f);
        assertEquals(0, ElmerixGamepadActivity.snapshot()[1], 0f);
    }

    @Test
    public void aControllerWithAZRangeUsesZAndRzForTheRightStick() {
        move(OTHER_PAD, MotionEvent.AXIS_Z, .4f, MotionEvent.AXIS_RZ, .6f, MotionEvent.AXIS_RX, .9f);
        // The first controller to send input is latched, here by a motion event alone; RX 0.9 is
        // ignored for this device, Z gives right X 0.4 and RZ, negated, gives right Y -0.6.
        assertArrayEquals(new float[] {OTHER_PAD, 0, 0, -0f, .4f, -.6f}, ElmerixGamepadActivity.snapshot(), 0f);
    }

    @Test
    public void theLatchedControllerHidesASecondOneAndKeyboardKeysGoOn() {
        key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
        // Input from the second controller is still consumed but leaves the snapshot unchanged,
        // since PAD stays latched.
        assertTrue(key(OTHER_PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, InputDevice.SOURCE_GAMEPAD));
        assertTrue(move(OTHER_PAD, MotionEvent.AXIS_X, 1f));
        assertArrayEquals(pad(A, 0, 0, 0, 0), ElmerixGamepadActivity.snapshot(), 0f);

        // Back from a keyboard source is not held by the latch: it reaches the activity's normal
        // handling and finishes it, while the held A bit stays in the snapshot.
        key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD);
        key(PAD, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD);
        assertTrue(activity.isFinishing());
        assertEquals(A, ElmerixGamepadActivity.snapshot()[1], 0f);
    }

    @Test
    public void focusLossPauseAndDisconnectClearTheController() {
        key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
        // Losing window focus clears the held buttons.
        activity.onWindowFocusChanged(false);
        assertEquals(0, ElmerixGamepadActivity.snapshot()[1], 0f);

        key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
        controller.pause();
        // Pausing clears the latch too, leaving -1 and all zeros.
        assertArrayEquals(new float[] {-1, 0, 0, 0, 0, 0}, ElmerixGamepadActivity.snapshot(), 0f);
        controller.resume();

        key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
        // Removing the latched device drops its state; the snapshot then names the other
        // registered controller with nothing pressed.
        shadowOf(app.getSystemService(InputManager.class)).removeInputDevice(PAD);
        assertArrayEquals(new float[] {OTHER_PAD, 0, 0, 0, 0, 0}, ElmerixGamepadActivity.snapshot(), 0f);
    }

    /**
     * Writes a zip holding only the named, empty entries, since these tests need nothing but the
     * entry names.
     */
    private String apk(String name, String... entries) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.closeEntry();
            }
        }
        return file.getAbsolutePath();
    }

    @Test
    public void romPathIsTheSplitWithThisVersionsAssetsElseTheBaseApk() throws Exception {
        String[] assets = {"assets/r.vlist", "assets/r/classic-unified/android/shared.ab"};
        String old = apk("old.apk", "assets/elmerix-classic-assets-v0.marker", assets[0], assets[1]);
        String current = apk("current.apk", "assets/elmerix-classic-assets-v1.marker", assets[0], assets[1]);
        // Both splits hold the same assets; getRomPath picks the one whose marker is v1, so a
        // stale split with an older marker is passed over.
        activity.getApplicationInfo().splitSourceDirs = new String[] {old, current};
        assertEquals(current, activity.getRomPath());

        activity.getApplicationInfo().splitSourceDirs = new String[] {old};
        // With only the v0 split left, no split qualifies and the base APK's sourceDir is
        // returned.
        assertEquals(activity.getApplicationInfo().sourceDir, activity.getRomPath());
    }

    @Test
    public void aSplitNeedsTheMarkerAndBothAssetsAndUnreadableOnesAreSkipped() throws Exception {
        String marker = "assets/elmerix-classic-assets-v3.marker";
        String noBundle = apk("a.apk", marker, "assets/r.vlist");
        String noList = apk("b.apk", marker, "assets/r/classic-unified/android/shared.ab");
        String missing = new File(app.getCacheDir(), "missing.apk").getAbsolutePath();
        // Version 3 here: one split lacks the bundle, one lacks the list, one file does not exist
        // and one entry is null; none throws, each is skipped, and the base path comes back, as it
        // also does for a null array.
        assertEquals("base.apk", ElmerixInstalledAssetPath.resolve("base.apk",
                new String[] {noBundle, noList, missing, null}, 3));
        assertEquals("base.apk", ElmerixInstalledAssetPath.resolve("base.apk", null, 3));
    }
}
