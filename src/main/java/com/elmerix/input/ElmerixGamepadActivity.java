/*
 * Collects input from one gamepad or joystick into static fields and returns it as six floats from
 * snapshot: device id, button bitmask, left stick x and y, right stick x and y. Key events set and
 * clear bits in buttons. Generic motion events update the stick axes, the hat bits and the trigger
 * bits. snapshot combines the three bit sets with OR. Resume, pause and loss of window focus clear
 * all of this state, and snapshot reports device -1 while the activity is paused. Input handling
 * and snapshot share the state under the class lock. getRomPath finds which installed APK holds
 * the versioned assets.
 */
package com.elmerix.input;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayerActivity;

public class ElmerixGamepadActivity extends UnityPlayerActivity {
    /**
     * -1 means no device is chosen; the first gamepad or joystick that sends input or is found by
     * snapshot is kept until it disconnects or the state is reset.
     */
    private static int deviceId = -1;
    private static int buttons;
    private static int triggerButtons;
    private static int hatButtons;
    private static float lx;
    private static float ly;
    private static float rx;
    private static float ry;
    private static boolean resumed;

    /**
     * Uses the split APK whose marker matches this versionCode, and falls back to the base APK
     * when the package lookup fails.
     */
    public String getRomPath() {
        ApplicationInfo app = getApplicationInfo();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return ElmerixInstalledAssetPath.resolve(app.sourceDir, app.splitSourceDirs, info.versionCode);
        } catch (PackageManager.NameNotFoundException exception) {
            return app.sourceDir;
        }
    }

    private static synchronized void reset() {
        deviceId = -1;
        buttons = 0;
        triggerButtons = 0;
        hatButtons = 0;
        lx = ly = rx = ry = 0f;
    }

    /**
     * True when all bits of either the gamepad or the joystick source class are set.
     */
    private static boolean owns(int source) {
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
            (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * Called with the class lock held. It drops a device that has disconnected, adopts the
     * incoming device if none is chosen, and returns whether the event comes from the chosen one;
     * for example, with device 5 chosen, an event from 7 returns false and is swallowed.
     */
    private static boolean select(int incoming) {
        if (deviceId != -1 && InputDevice.getDevice(deviceId) == null) reset();
        if (deviceId == -1) deviceId = incoming;
        return deviceId == incoming;
    }

    /**
     * Bits 0 to 3 come from the D-pad keys or the hat, and bits 10 and 11 from the L2/R2 keys or
     * the analog triggers; the device id is returned as a float.
     */
    public static synchronized float[] snapshot() {
        if (!resumed) return new float[] { -1f, 0f, 0f, 0f, 0f, 0f };
        if (deviceId != -1 && InputDevice.getDevice(deviceId) == null) reset();
        // With no device chosen, the first connected device with a gamepad or joystick source is
        // adopted, so a controller is reported before it sends any input.
        if (deviceId == -1) for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && owns(device.getSources())) {
                deviceId = id;
                break;
            }
        }
        return new float[] { deviceId, buttons | hatButtons | triggerButtons, lx, ly, rx, ry };
    }

    @Override protected void onResume() {
        super.onResume();
        synchronized (ElmerixGamepadActivity.class) {
            reset();
            resumed = true;
        }
    }

    @Override protected void onPause() {
        synchronized (ElmerixGamepadActivity.class) {
            resumed = false;
            reset();
        }
        super.onPause();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) reset();
        super.onWindowFocusChanged(hasFocus);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only movement from a gamepad or joystick is captured; every other motion event goes to
        // Unity unchanged.
        if (!owns(event.getSource()) || event.getAction() != MotionEvent.ACTION_MOVE)
            return super.dispatchGenericMotionEvent(event);
        synchronized (ElmerixGamepadActivity.class) {
            if (!select(event.getDeviceId())) return true;
            lx = event.getAxisValue(MotionEvent.AXIS_X);
            // Y axes are negated so that pushing a stick up gives a positive value.
            ly = -event.getAxisValue(MotionEvent.AXIS_Y);
            InputDevice device = event.getDevice();
            // A device that reports an AXIS_Z range has its right stick read from Z/RZ; otherwise
            // it is read from RX/RY.
            boolean split = device != null &&
                device.getMotionRange(MotionEvent.AXIS_Z, event.getSource()) != null;
            rx = event.getAxisValue(split ? MotionEvent.AXIS_Z : MotionEvent.AXIS_RX);
            ry = -event.getAxisValue(split ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_RY);
            float hx = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float hy = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            // A hat value past 0.5 either way sets the same bits as the D-pad keys: for hx = -1
            // and hy = 1, left is 4 and down is 2, so hatButtons is 6.
            int left = hx < -.5f ? 1 << 2 : hx > .5f ? 1 << 3 : 0;
            int up = hy < -.5f ? 1 : hy > .5f ? 1 << 1 : 0;
            hatButtons = left | up;
            // The brake and gas axes stand in for triggers on devices that report those axes
            // instead.
            float leftTrigger = Math.max(
                event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_BRAKE));
            float rightTrigger = Math.max(
                event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_GAS));
            // Lower release threshold while held, so a trigger near the edge does not flicker.
            float onLeft = (triggerButtons & (1 << 10)) != 0 ? .16f : .25f;
            float onRight = (triggerButtons & (1 << 11)) != 0 ? .16f : .25f;
            // For example, a held left trigger at 0.2 stays on because 0.2 > 0.16, while an unheld
            // one at 0.2 stays off because it needs more than 0.25.
            triggerButtons =
                (leftTrigger > onLeft ? 1 << 10 : 0) | (rightTrigger > onRight ? 1 << 11 : 0);
            return true;
        }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int bit = mask(event.getKeyCode());
        // Keys outside the mapping, or from a source that is not a gamepad or joystick, go to
        // Unity unchanged.
        if (!owns(event.getSource()) || bit == 0) return super.dispatchKeyEvent(event);
        synchronized (ElmerixGamepadActivity.class) {
            if (!select(event.getDeviceId())) return true;
            // Actions other than down and up leave the mask as it is, but the event is still
            // consumed.
            if (event.getAction() == KeyEvent.ACTION_DOWN) buttons |= bit;
            else if (event.getAction() == KeyEvent.ACTION_UP) buttons &= ~bit;
            return true;
        }
    }

    /**
     * Maps each handled key to one bit from 0 to 15, and returns 0 for any other key so that the
     * caller passes it on.
     */
    private static int mask(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: return 1 << 0;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 1 << 1;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 1 << 2;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 1 << 3;
            case KeyEvent.KEYCODE_BUTTON_START: return 1 << 4;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return 1 << 5;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return 1 << 6;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return 1 << 7;
            case KeyEvent.KEYCODE_BUTTON_L1: return 1 << 8;
            case KeyEvent.KEYCODE_BUTTON_R1: return 1 << 9;
            case KeyEvent.KEYCODE_BUTTON_L2: return 1 << 10;
            case KeyEvent.KEYCODE_BUTTON_R2: return 1 << 11;
            case KeyEvent.KEYCODE_BUTTON_A: return 1 << 12;
            case KeyEvent.KEYCODE_BUTTON_B: return 1 << 13;
            case KeyEvent.KEYCODE_BUTTON_X: return 1 << 14;
            case KeyEvent.KEYCODE_BUTTON_Y: return 1 << 15;
            default: return 0;
        }
    }
}
