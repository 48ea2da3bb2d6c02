/*
 * Robolectric tests of the hint picker reached from the recording screen. pick goes from the menu
 * through play together, the recording screen and the hint button, then presses the chosen hint
 * and returns the screen it starts. The tests check the lyrics tabs and the chosen lyrics on a new
 * recording screen, previewing and choosing a device track, and the music screen closing when
 * storage reading is refused.
 */
package com.rennenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennenix.app.activity.HintActivity;
import com.rennenix.app.activity.LyricsActivity;
import com.rennenix.app.activity.MainActivity;
import com.rennenix.app.activity.MusicActivity;
import com.rennenix.app.activity.RecordingActivity;
import com.rennenix.app.util.Utils;
import com.rennenix.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Hints while recording: lyrics, or music from the device.
 */
@RunWith(RobolectricTestRunner.class)
public class HintTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        Utils.setHelpWasShowed(host.app, true);
    }

    /**
     * hint is the string resource of the button label on the hint screen; the returned type comes
     * from the caller's variable.
     */
    private <T extends Activity> T pick(int hint) {
        MainActivity main = host.launch(new Intent(host.app, MainActivity.class));
        host.press(main, R.string.button_play_together);
        RecordingActivity recording = host.follow();
        host.press(recording, R.string.button_hint);
        HintActivity hints = host.follow();
        host.press(hints, hint);
        return host.follow();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }


    @Test
    public void aLyricsHintIsShownWhileRecording() {
        LyricsActivity lyrics = pick(R.string.button_pick_lyrics);
        // The lyrics load asynchronously, so the first tab's song is polled for, and a second-tab
        // title must be absent from it.
        host.waitFor("the folk lyrics", () -> host.shows(lyrics, "Row, Row, Row Your Boat"));
        assertFalse(host.shows(lyrics, "City Lights"));
        TabLayout tabs = lyrics.findViewById(R.id.tab_layout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        host.waitFor("the modern lyrics", () -> host.shows(lyrics, "City Lights"));
        assertFalse(host.shows(lyrics, "Row, Row, Row Your Boat"));
        // Choosing a song starts a new recording screen, which must show its lyrics laid out with
        // a nonzero height and keep the together-mode title.
        host.press(lyrics, "City Lights");
        RecordingActivity recording = host.follow();
        assertTrue(text(recording, R.id.song_lyrics).startsWith("City lights are calling"));
        assertTrue(recording.findViewById(R.id.song_lyrics).getHeight() > 0);
        assertEquals(host.app.getString(R.string.title_new_game_together), text(recording, R.id.nav_title));
    }

    @Test
    public void aMusicHintFromTheDeviceCanBePlayed() {
        MusicActivity music = pick(R.string.button_pick_music);
        // The device's tracks load asynchronously before their rows appear.
        host.waitFor("the device's music", () -> host.shows(music, "Morning Walk"));
        // Start and stop sit in the same row. After each click the test polls for the other button
        // to become visible, since the preview state changes after the click returns.
        host.row(music, "Morning Walk").findViewById(R.id.start_playback).performClick();
        host.waitFor("the preview", () -> host.visible(music, "Morning Walk", R.id.stop_playback));
        host.row(music, "Morning Walk").findViewById(R.id.stop_playback).performClick();
        host.waitFor("the preview to stop", () -> host.visible(music, "Morning Walk", R.id.start_playback));

        // Pressing the row itself picks the track. The recording screen shows its full label and
        // plays and stops it with its own buttons.
        host.press(music, "Morning Walk");
        RecordingActivity recording = host.follow();
        assertEquals("Street Band - Morning Walk", text(recording, R.id.music_track));
        recording.findViewById(R.id.start_playback).performClick();
        assertEquals(View.VISIBLE, recording.findViewById(R.id.stop_playback).getVisibility());
        recording.findViewById(R.id.stop_playback).performClick();
        assertEquals(View.VISIBLE, recording.findViewById(R.id.start_playback).getVisibility());
    }

    @Test
    public void musicWithoutTheStoragePermissionCloses() {
        // Storage reading is denied before the music screen asks, and the request is answered with
        // a refusal. A warning toast must show and the screen must finish.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MusicActivity music = pick(R.string.button_pick_music);
        host.answerPermissions(music, false);
        assertEquals(host.app.getString(R.string.warning_read_storage), ShadowToast.getTextOfLatestToast());
        assertTrue(music.isFinishing());
    }
}
