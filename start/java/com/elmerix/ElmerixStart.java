/*
 * Runs the game's startup as a single test under Robolectric and prints each step's result with a
 * "[start]" prefix instead of asserting. Android's part comes first, creating the security
 * provider and then the launcher activity. The scripts' calls follow in order: YodaSDK prepare,
 * login and window, the gamepad snapshot and ROM path, a Google sign-in attempt, and a voice clip
 * played through AudioPlayer. Idling the main looper between steps lets posted callbacks print
 * before the next step runs.
 */
package com.elmerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.alvivan.im.AudioPlayer;
import com.elmerix.auth.ElmerixGoogleNative;
import com.elmerix.input.ElmerixGamepadActivity;
import com.elmerix.security.ElmerixSecurityProvider;
import com.rennonix.sdk.IYodaSDK;
import com.rennonix.yoda.sdk.YodaSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * The README's start: what Android and the game's scripts do when the game starts, on Robolectric,
 * printing what each call gives back.
 */
@RunWith(RobolectricTestRunner.class)
public class ElmerixStart {

    /**
     * Everything goes to standard output so the run reads as a startup log.
     */
    private static void say(String line) {
        System.out.println("[start] " + line);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void start() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "unknown"); // as on every phone since Android 8
        say("playing a device: Build.SERIAL=" + Build.SERIAL + ", ABI " + Build.CPU_ABI);
        Application app = RuntimeEnvironment.getApplication();

        // Android: the provider at process start, then the launcher's activity from the manifest.
        Robolectric.setupContentProvider(ElmerixSecurityProvider.class);
        say("security provider created");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ElmerixGamepadActivity activity = Robolectric.buildActivity(ElmerixGamepadActivity.class, launch).setup().get();
        say("launched " + launch.getComponent().getClassName());

        // The game's scripts.
        IYodaSDK sdk = YodaSDK.sharedInstance();
        // A one-element array, because the lambda can capture only an effectively final local.
        final boolean[] prepared = {false};
        sdk.prepare(activity, 1001, "public-key", () -> prepared[0] = true);
        // The same wait as the SDK tests: up to 500 rounds of 10 ms, idling the main looper each
        // round.
        for (int i = 0; i < 500 && !prepared[0]; i++) {
            Thread.sleep(10);
            idle(Duration.ZERO);
        }
        say("YodaSDK prepared: " + prepared[0] + ", " + sdk.getVersionInfo());
        sdk.login(activity, "guid-1", "open-id-1", "token-1",
                error -> say("YodaSDK login: " + error.code + " " + error.message));
        sdk.createWindow(activity, error -> say("YodaSDK createWindow: " + error.code + " " + error.message));
        say("YodaSDK isCreatedWindow: " + sdk.isCreatedWindow());

        say("gamepad snapshot: " + Arrays.toString(ElmerixGamepadActivity.snapshot()));
        say("rom path: " + activity.getRomPath());

        // A null expected account means no link dialog, so one idle is enough for the result to
        // print.
        ElmerixGoogleNative.begin(activity, "server-client-id", "nonce", null, "en", new ElmerixGoogleNative.Callback() {
            @Override public void success(String idToken) {
                say("Google sign-in: token " + idToken);
            }

            @Override public void failure(String code) {
                say("Google sign-in: " + code);
            }
        });
        idle(Duration.ZERO);

        // Robolectric's MediaPlayer plays what it is told a file holds: one second of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        File voice = new File(app.getCacheDir(), "voice.amr");
        // The file only has to exist; its one-second length comes from the media info provider set
        // above, not from these bytes.
        Files.write(voice.toPath(), "#!AMR\n".getBytes("US-ASCII"));
        AudioPlayer player = AudioPlayer.GetInstance();
        player.SetPlayCallback((code, path) -> say("voice played: " + code + " " + path));
        say("AudioPlayer.Play: " + player.Play(voice.getAbsolutePath()));
        // Half a second in, the clip is still playing; the following second passes its end, so the
        // play callback prints.
        idle(Duration.ofMillis(500));
        say("AudioPlayer playing: " + player.IsPlaying());
        idle(Duration.ofSeconds(1));
    }
}
