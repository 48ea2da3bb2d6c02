/*
 * Robolectric end-to-end tests of the game and of the file and score helpers behind it. The record
 * helper feeds the host microphone and clicks start and stop. recordPhrase walks from the menu
 * into a recording. next picks up the screen each step starts. play chains these through playback,
 * four fragments and the result screen. The tests compare scores and the saved record, check the
 * level indicator and the recording errors, break the fragment chain by deleting a take, and check
 * frame reversal and level measuring on hand-built WAV files.
 */
package com.rennenix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.rennenix.app.activity.FragmentActivity;
import com.rennenix.app.activity.MainActivity;
import com.rennenix.app.activity.PlaybackActivity;
import com.rennenix.app.activity.RecordingActivity;
import com.rennenix.app.activity.ResultActivity;
import com.rennenix.app.util.FrameBuffer;
import com.rennenix.app.util.Utils;
import com.rennenix.app.view.AnimatedIndicator;
import com.rennenix.host.Host;
import com.rennenix.host.Microphone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Record a phrase, reverse it, sing it back in fragments and get the score.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Shared by play and the chain-failure test, so that every game in this class starts from the
     * same phrase.
     */
    private static final short[] PHRASE = Microphone.tone(440, 2000, 3000, 15000);

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        // The help flag is set so that launching the menu does not divert to the tutorial.
        Utils.setHelpWasShowed(host.app, true);
    }

    /**
     * The samples are queued before start is clicked, and stop is clicked only once the microphone
     * reports them heard, so the take holds the sound. host.pump runs last, before the caller
     * inspects the screen.
     */
    private void record(Activity activity, short[] sound) {
        host.microphone.feed(sound);
        activity.findViewById(R.id.start_recording).performClick();
        host.waitFor("the sound to be heard", host.microphone::isHeard);
        activity.findViewById(R.id.stop_recording).performClick();
        host.pump();
    }

    /**
     * Walks from a fresh main menu into the together mode's recording screen, takes the phrase and
     * clicks reverse. The screen that reverse starts is left pending for the caller to pick up
     * with next.
     */
    private RecordingActivity recordPhrase(short[] phrase) {
        MainActivity main = host.launch(new Intent(host.app, MainActivity.class));
        host.press(main, R.string.button_play_together);
        RecordingActivity recording = host.follow();
        record(recording, phrase);
        recording.findViewById(R.id.reverse_record).performClick();
        return recording;
    }

    /**
     * Polls until an activity start is pending, then hands it to host.follow; the caller's
     * variable type selects the activity type.
     */
    private <T extends Activity> T next() {
        host.waitFor("the next screen", () -> shadowOf(host.app).peekNextStartedActivity() != null);
        return host.follow();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Plays one whole game and returns its result screen. With imitate set, each fragment is
     * answered with the fragment's own file read back through Microphone.samples; otherwise each
     * is answered with an unrelated tone.
     */
    private ResultActivity play(boolean imitate) throws Exception {
        recordPhrase(PHRASE);
        PlaybackActivity playback = next();
        playback.findViewById(R.id.start_playback).performClick();
        assertEquals(View.VISIBLE, playback.findViewById(R.id.stop_playback).getVisibility());
        playback.findViewById(R.id.stop_playback).performClick();
        playback.findViewById(R.id.new_game).performClick();
        FragmentActivity fragment = next();
        // Exactly four fragments are expected: titles are checked as 1 to 4, and only the first
        // three next clicks open another fragment screen. The fourth leads to the result screen,
        // which the final next picks up.
        for (int i = 0; i < 4; i++) {
            assertEquals(host.app.getString(R.string.title_fragment, i + 1), text(fragment, R.id.nav_title));
            fragment.findViewById(R.id.start_playback).performClick();
            fragment.findViewById(R.id.stop_playback).performClick();
            record(fragment, imitate ? Microphone.samples(Paths.get(fragment.getFilePaths()[i]))
                    : Microphone.tone(440, 500, 3000, 15000));
            fragment.findViewById(R.id.next_fragment).performClick();
            if (i < 3) fragment = next();
        }
        return next();
    }

    /**
     * The subtitle holds the score with a percent sign, so 70% parses to 70. Any other non-numeric
     * text makes parseInt throw.
     */
    private static int score(ResultActivity result) {
        return Integer.parseInt(text(result, R.id.subtitle_result).replace("%", ""));
    }

    @Test
    public void imitationScoresHigherThanUnrelatedSingingAndTheResultIsSaved() throws Exception {
        ResultActivity imitation = play(true);
        // Answering each fragment with its own audio must be rated with the flawless description.
        assertTrue(text(imitation, R.id.nav_description).startsWith(
                host.app.getString(R.string.description_result_flawless)));
        // Each pair of playback buttons is checked as a start then a stop; the reversed one must
        // show its stop button while playing.
        imitation.findViewById(R.id.start_playback_reversed).performClick();
        assertEquals(View.VISIBLE, imitation.findViewById(R.id.stop_playback_reversed).getVisibility());
        imitation.findViewById(R.id.stop_playback_reversed).performClick();
        imitation.findViewById(R.id.start_playback_recorded).performClick();
        imitation.findViewById(R.id.stop_playback_recorded).performClick();
        // The rating prompt waits for a second counted game.
        assertEquals(View.GONE, imitation.findViewById(R.id.rate_view).getVisibility());
        // Leaving by the main menu must both start MainActivity and save the take. The save is
        // polled rather than asserted because it may finish after the press returns.
        host.press(imitation, R.string.button_main_menu);
        Intent menu = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        host.waitFor("the saved record", () -> new File(host.app.getFilesDir(), "result").list().length == 1);

        ResultActivity unrelated = play(false);
        // The failure message shows both scores, as in 92 > 40, before the comparison.
        assertTrue(score(imitation) + " > " + score(unrelated), score(imitation) > score(unrelated));
        unrelated.findViewById(R.id.start_playback_recorded).performClick();
        unrelated.findViewById(R.id.stop_playback_recorded).performClick();
        // This second game makes two counted games, so the rating prompt hidden after the first
        // must now be visible.
        assertEquals(View.VISIBLE, unrelated.findViewById(R.id.rate_view).getVisibility());
    }

    @Test
    public void theIndicatorFollowsTheLevelAndQuietWarns() throws Exception {
        MainActivity main = host.launch(new Intent(host.app, MainActivity.class));
        host.press(main, R.string.button_play_with_friends);
        RecordingActivity recording = host.follow();
        AnimatedIndicator indicator = recording.findViewById(R.id.animated_indicator);
        // A quiet tone first: the indicator's first child must stay unanimated, and the status
        // must switch to the low-level warning.
        host.microphone.feed(Microphone.tone(440, 300, 1000, 2000));
        recording.findViewById(R.id.start_recording).performClick();
        host.waitFor("the quiet sound", host.microphone::isHeard);
        assertNull(indicator.getChildAt(0).getAnimation());
        host.waitFor("the low-level warning", () -> text(recording, R.id.recording_status)
                .equals(host.app.getString(R.string.label_recording_warning)));
        // A louder tone queued mid-take must start the animation and bring back the plain
        // recording label, both polled since the level is read asynchronously.
        host.microphone.feed(Microphone.tone(440, 300, 9000, 9000));
        host.waitFor("the indicator", () -> indicator.getChildAt(0).getAnimation() != null);
        host.waitFor("the warning to go", () -> text(recording, R.id.recording_status)
                .equals(host.app.getString(R.string.label_recording)));
        recording.findViewById(R.id.stop_recording).performClick();
        // Stopping must clear the animation again.
        assertNull(indicator.getChildAt(0).getAnimation());
    }

    @Test
    public void recordingErrors() throws Exception {
        // The microphone refused.
        shadowOf(host.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = host.launch(new Intent(host.app, MainActivity.class));
        host.press(main, R.string.button_play_together);
        RecordingActivity refused = host.follow();
        refused.findViewById(R.id.start_recording).performClick();
        // The permission request is answered with a refusal. The warning toast must show, and
        // reverse must stay disabled.
        host.answerPermissions(refused, false);
        assertEquals(host.app.getString(R.string.warning_recording), ShadowToast.getTextOfLatestToast());
        assertFalse(refused.findViewById(R.id.reverse_record).isEnabled());
        // Granting the permission again lets the next two takes record.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // A take that never reaches the level.
        RecordingActivity quiet = recordPhrase(Microphone.tone(440, 2000, 1000, 2000));
        // The status is polled because the check on the take completes after the reverse click.
        host.waitFor("the level error", () -> text(quiet, R.id.recording_status)
                .equals(host.app.getString(R.string.label_recording_error_level)));

        // A take under one second once trimmed.
        RecordingActivity shortTake = recordPhrase(Microphone.tone(440, 600, 9000, 9000));
        host.waitFor("the length error", () -> text(shortTake, R.id.recording_status).equals(
                host.app.getString(R.string.label_recording_error_length,
                        host.app.getString(R.string.label_recording_length_normal))));
        // Neither failed take may start the playback screen.
        assertNull(shadowOf(host.app).peekNextStartedActivity());
    }

    @Test
    public void aFailedStepOfTheFragmentChainStopsTheGame() throws Exception {
        recordPhrase(PHRASE);
        PlaybackActivity playback = next();
        // commit writes the preference synchronously, so hard difficulty is in place before the
        // new game is started from playback.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putInt("difficulty_level", Utils.DIFFICULTY_HARD).commit();
        playback.findViewById(R.id.new_game).performClick();
        FragmentActivity fragment = next();
        record(fragment, Microphone.tone(440, 500, 9000, 9000));
        fragment.findViewById(R.id.next_fragment).performClick();
        fragment = next();
        record(fragment, Microphone.tone(440, 500, 9000, 9000));
        // The first take is lost before the takes are combined.
        assertTrue(new File(host.app.getFilesDir(), "game/0.wav").delete());
        fragment.findViewById(R.id.next_fragment).performClick();
        FragmentActivity last = fragment;
        // last is a final copy of fragment so the lambda can capture it.
        host.waitFor("the chain error", () -> text(last, R.id.recording_status)
                .equals(host.app.getString(R.string.label_recording_error_short)));
        // With the chain failed, next stays disabled and no further screen opens.
        assertFalse(last.findViewById(R.id.next_fragment).isEnabled());
        assertNull(shadowOf(host.app).peekNextStartedActivity());
    }

    /**
     * Builds the 44-byte PCM WAV header at 44100 Hz followed by data. For example, mono 16-bit
     * gives a byte rate of 88200 and a block align of 2, and the RIFF size is 36 plus the data
     * length. The file goes into the cache directory so that FrameBuffer can open it.
     */
    private File wav(int channels, int bits, byte[] data) throws Exception {
        ByteBuffer wav = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(44100)
                .putInt(44100 * channels * bits / 8).putShort((short) (channels * bits / 8))
                .putShort((short) bits).put("data".getBytes()).putInt(data.length).put(data);
        File file = File.createTempFile("take", ".wav", host.app.getCacheDir());
        Files.write(file.toPath(), wav.array());
        return file;
    }

    /**
     * Runs FrameBuffer.reverseFrames from input to output, then undoes the reversal by copying
     * frames back from the end of the output. If whole frames were reversed, the result equals the
     * original data. This assumes the output starts with a 44-byte header.
     */
    private byte[] reversed(File input, int frameSize) throws Exception {
        File output = File.createTempFile("reversed", ".wav", host.app.getCacheDir());
        try (RandomAccessFile in = new RandomAccessFile(input, "r");
             RandomAccessFile out = new RandomAccessFile(output, "rw")) {
            new FrameBuffer(in, out).reverseFrames();
        }
        byte[] data = Files.readAllBytes(output.toPath());
        byte[] frames = new byte[data.length - 44];
        // With 16-bit mono (frameSize 2), the last two output bytes become frames[0] and
        // frames[1], which is the first original frame.
        for (int i = 0; i < frames.length; i += frameSize) {
            System.arraycopy(data, data.length - frameSize - i, frames, i, frameSize);
        }
        return frames;
    }

    @Test
    public void takesAreReversedAndMeasuredOverTheirDataAlone() throws Exception {
        // Data a little under one buffer past the first, and frames of three bytes: each frame
        // comes out whole, in reverse order.
        byte[] mono16 = new byte[8192 + 8180];
        byte[] mono24 = new byte[3 * 3000];
        // Patterned bytes, so that a swapped or shifted frame changes the array.
        for (int i = 0; i < mono16.length; i++) mono16[i] = (byte) (i * 7 + i / 256);
        // Frame n is the low byte of n, then n shifted right by 8, then 7. Frames that were split
        // or misaligned would not compare equal.
        for (int i = 0; i < mono24.length; i++) mono24[i] = (byte) (i % 3 == 2 ? 7 : i / 3 >> (i % 3 * 8));
        assertArrayEquals(mono16, reversed(wav(1, 16, mono16), 2));
        assertArrayEquals(mono24, reversed(wav(1, 24, mono24), 3));

        // 8-bit: a loud first block, then a short quiet one.
        byte[] mono8 = new byte[8192 + 100];
        Arrays.fill(mono8, 0, 8192, (byte) 100);
        Arrays.fill(mono8, 8192, mono8.length, (byte) 5);
        try (RandomAccessFile in = new RandomAccessFile(wav(1, 8, mono8), "r")) {
            FrameBuffer levels = new FrameBuffer(in);
            // Expected results are offsets 0 and 8191 and a single mean level of 100, the loud
            // block's value, so the short quiet tail yields no level of its own.
            assertArrayEquals(new int[]{0, 8191}, levels.getFrameOffsets(50));
            assertArrayEquals(new short[]{100}, levels.getMeanLevels(50, 127));
        }

        // The correlation of the first three levels only.
        assertEquals(1, Utils.getPearsonCorrelation(new short[]{1, 2, 3, 100}, new short[]{1, 2, 3, -100}, 3), 1e-9);
    }
}
