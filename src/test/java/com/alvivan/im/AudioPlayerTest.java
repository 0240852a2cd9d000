/*
 * Tests AudioPlayer on Robolectric's ShadowMediaPlayer, moving time by idling the main looper. It
 * covers playing to the end, refusing a missing file or a second Play, stopping in several states,
 * and mapping media player errors to callback codes. Each completion callback is recorded as "code
 * filename", so every test ends by asserting exactly which callbacks fired.
 */
package com.alvivan.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.alvivan.im.IAudioPlayCallback.PlayErrorcode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private final AudioPlayer player = new AudioPlayer();
    private final List<String> completions = new ArrayList<>();
    private String voice;
    private String other;

    @Before
    public void setUp() throws Exception {
        // Each voice file lasts one second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        voice = write("voice.amr");
        other = write("other.amr");
        player.SetPlayCallback((code, path) -> completions.add(code + " " + new File(path).getName()));
    }

    private static String write(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The bytes are never decoded; the media info provider set above gives every source the
        // same duration.
        Files.write(file.toPath(), new byte[] {'#', '!', 'A', 'M', 'R', '\n'});
        return file.getAbsolutePath();
    }

    private MediaPlayer mediaPlayer() {
        // Read from the private field because the test needs the exact MediaPlayer instance, which
        // AudioPlayer can replace.
        return ReflectionHelpers.getField(player, "mediaPlayer");
    }

    private static void play(Duration duration) {
        // The shadow player advances only while the main looper idles, so this is how a test lets
        // playback time pass.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void playsAVoiceFileToItsEndAtTheVolumeSet() {
        player.SetVolume(.5f);
        // The volume set before Play must reach the player, and its left volume reads 0.5 once
        // playback has run for 300 ms.
        assertEquals(PlayErrorcode.ERRORCODEE_SUCCESS, player.Play(voice));
        play(Duration.ofMillis(300));
        assertTrue(player.IsPlaying());
        assertEquals(.5f, shadowOf(mediaPlayer()).getLeftVolume(), 0f);

        assertTrue(player.Pause());
        assertTrue(player.IsPaused());
        assertTrue(player.ResumePlay());
        // 300 ms had played before the pause, so a further second passes the 1000 ms end and fires
        // one success completion.
        play(Duration.ofSeconds(1));

        assertFalse(player.IsPlaying());
        assertEquals(List.of("ERRORCODEE_SUCCESS voice.amr"), completions);
    }

    @Test
    public void aMissingFileAPlayWhilePlayingAndStops() {
        assertEquals(PlayErrorcode.ERRORCODE_FILE_NOT_EXIST, player.Play(voice + ".missing"));
        assertEquals(PlayErrorcode.ERRORCODE_NOT_START_PLAY, player.Stop());

        player.Play(voice);
        play(Duration.ofMillis(100));
        // The second Play returns ERRORCODE_PLAYING, yet afterwards the data source is the other
        // file and playback goes on. So the test expects the refused call still to switch the
        // player to the new file.
        assertEquals(PlayErrorcode.ERRORCODE_PLAYING, player.Play(other));
        play(Duration.ofMillis(100));
        assertTrue(player.IsPlaying());
        assertEquals(DataSource.toDataSource(other), shadowOf(mediaPlayer()).getDataSource());
        // A stop fires no completion, as the empty list two seconds later shows. The missing-file
        // Play returned its code directly, without a callback.
        assertEquals(PlayErrorcode.ERRORCODEE_SUCCESS, player.Stop());
        assertFalse(player.IsPlaying());
        play(Duration.ofSeconds(2));
        assertEquals(List.of(), completions);
    }

    @Test
    public void stopWhilePreparingOrPausedEndsPlayback() {
        player.Play(voice);
        // Stop comes before the looper lets preparation finish, so playback must never start.
        player.Stop();
        play(Duration.ofMillis(100));
        assertFalse(player.IsPlaying());

        player.Play(voice);
        play(Duration.ofMillis(100));
        assertTrue(player.Pause());
        assertEquals(PlayErrorcode.ERRORCODEE_SUCCESS, player.Stop());
        // After a stop there is no paused playback left, so ResumePlay returns false.
        assertFalse(player.ResumePlay());
        play(Duration.ofSeconds(2));
        assertEquals(List.of(), completions);
    }

    @Test
    public void playerErrorsReportTheirCodeAndADeadMediaServerGetsANewPlayer() {
        player.Play(voice);
        shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        // Each error ends that play, so the next Play of the same file is accepted. The extras map
        // to codes: UNSUPPORTED becomes ERRORCODEE_NOTSUPPORT and TIMED_OUT becomes
        // ERRORCODE_TIMEOUT.
        player.Play(voice);
        shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
        player.Play(voice);
        MediaPlayer died = mediaPlayer();
        // SERVER_DIED reports ERRORCODEE_UNKNOW, and AudioPlayer swaps in a new MediaPlayer, which
        // must then play normally.
        shadowOf(died).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);

        assertNotSame(died, mediaPlayer());
        assertEquals(PlayErrorcode.ERRORCODEE_SUCCESS, player.Play(other));
        play(Duration.ofMillis(100));
        assertTrue(player.IsPlaying());
        assertEquals(List.of("ERRORCODEE_NOTSUPPORT voice.amr", "ERRORCODE_TIMEOUT voice.amr", "ERRORCODEE_UNKNOW voice.amr"),
                completions);
    }
}
