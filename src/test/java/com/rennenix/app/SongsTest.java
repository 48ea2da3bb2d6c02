/*
 * Exercises the play-alone songs list under Robolectric through the Host helper. setUp launches
 * the main menu, waits for the import that the launch starts, presses Play alone, and waits until
 * the list shows its third track, so each test begins on a loaded list. The tests then tap rows
 * and their buttons and wait, while the app is pumped, for the list to change. A tapped song is
 * reversed and opens the playback screen, a row plays its song in place, and a song not yet on the
 * device is downloaded, cancelled or fails.
 */
package com.rennenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennenix.app.activity.MainActivity;
import com.rennenix.app.activity.PlaybackActivity;
import com.rennenix.app.activity.SongsActivity;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.provider.DataProvider;
import com.rennenix.app.util.Utils;
import com.rennenix.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Play alone: the songs list, reversed songs, and songs to download.
 */
@RunWith(RobolectricTestRunner.class)
public class SongsTest {

    private Host host;
    private SongsActivity songs;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        Utils.setHelpWasShowed(host.app, true);
        MainActivity main = host.launch(new Intent(host.app, MainActivity.class));
        // pump hands each started service its intent, so an empty queue means the import's start
        // request has been run.
        host.waitFor("the import", () -> shadowOf(host.app).peekNextStartedService() == null);
        host.press(main, R.string.button_play_alone);
        songs = host.follow();
        host.waitFor("the songs", () -> host.shows(songs, "Track 3"));
    }


    @Test
    public void aTappedSongIsReversedAndPlayedAlone() {
        host.press(songs, "Track 1");
        // The first tap has to reverse the song before the playback screen is asked for, hence the
        // wait.
        host.waitFor("the reversed song", () -> shadowOf(host.app).peekNextStartedActivity() != null);
        PlaybackActivity playback = host.follow();
        assertEquals(GameMode.PLAY_ALONE, playback.getGameMode());
        assertEquals(host.app.getString(R.string.title_new_game_alone),
                ((TextView) playback.findViewById(R.id.nav_title)).getText().toString());
        // More than 44 bytes means the reversed file holds sound beyond a WAV header.
        assertTrue(new File(playback.getFilePath()).length() > 44);

        // Closing the playback screen brings the songs list back on top so it can be tapped again.
        host.close();
        host.press(songs, "Track 1");
        assertNull(shadowOf(host.app).peekNextStartedService());
        // There is no wait here: the second tap must ask for the playback screen during the press
        // itself.
        assertTrue(host.follow() instanceof PlaybackActivity);
    }

    @Test
    public void theRowPlaysItsReversedSongInPlace() {
        host.row(songs, "Track 3").findViewById(R.id.start_playback).performClick();
        host.waitFor("the song to play", () -> host.visible(songs, "Track 3", R.id.stop_playback));
        // The playing row is marked as selected, and only that row shows a stop button.
        assertTrue(host.row(songs, "Track 3").isSelected());
        assertFalse(host.visible(songs, "Track 1", R.id.stop_playback));
        host.row(songs, "Track 3").findViewById(R.id.stop_playback).performClick();
        host.waitFor("the mark to clear", () -> host.visible(songs, "Track 3", R.id.start_playback));
        // Playing and stopping from the row must never leave the list for another screen.
        assertNull(shadowOf(host.app).peekNextStartedActivity());
    }

    @Test
    public void aDownloadedSongBecomesPlayable() {
        // Track 2 starts without its file, so its row offers a download instead of playback.
        assertTrue(host.visible(songs, "Track 2", R.id.start_download));
        assertFalse(host.visible(songs, "Track 2", R.id.start_playback));
        host.row(songs, "Track 2").findViewById(R.id.start_download).performClick();
        host.waitFor("the download", () -> host.visible(songs, "Track 2", R.id.start_playback));
        assertFalse(host.visible(songs, "Track 2", R.id.start_download));
        // The download lands under the app's files directory and must hold more than a 44-byte WAV
        // header.
        assertTrue(new File(host.app.getFilesDir(), "downloads/built_in/little_lamb.wav").length() > 44);
    }

    @Test
    public void cancelledAndFailedDownloadsLeaveNoFile() {
        // Delaying each chunk keeps the download running long enough to see progress above zero
        // and cancel it midway.
        host.server.chunkDelay = 20;
        host.row(songs, "Track 2").findViewById(R.id.start_download).performClick();
        host.waitFor("the progress", () -> host.visible(songs, "Track 2", R.id.download_progress)
                && ((ProgressBar) host.row(songs, "Track 2").findViewById(R.id.download_progress)).getProgress() > 0);
        host.row(songs, "Track 2").findViewById(R.id.cancel_download).performClick();
        host.waitFor("the cancel", () -> host.visible(songs, "Track 2", R.id.start_download));
        // The partial file can outlive the row's reset, so its removal is waited for separately.
        host.waitFor("the partial file to go", () -> !new File(host.app.getFilesDir(),
                "downloads/built_in/little_lamb.wav").exists());
        assertFalse(host.visible(songs, "Track 2", R.id.start_playback));

        ContentValues missing = new ContentValues();
        // This song is written straight into the provider with a URL whose download is expected to
        // fail.
        missing.put("title", "Zebra Song");
        missing.put("url", "http://localhost:8089/storage/apoj-content/built_in/zebra.wav");
        host.app.getContentResolver().insert(DataProvider.CONTENT_URI_SONGS, missing);
        // The change is announced so the list reloads from the provider.
        host.app.getContentResolver().notifyChange(DataProvider.CONTENT_URI_SONGS, null);
        RecyclerView list = songs.findViewById(R.id.track_list);
        host.waitFor("the new song", () -> list.getAdapter().getItemCount() == 6);
        // Scrolling to the last item, index 5 of 6, gets its row laid out and bound so it can be
        // found by its title.
        list.scrollToPosition(5);
        host.waitFor("the new song's row", () -> host.shows(songs, "Track 5"));
        host.row(songs, "Track 5").findViewById(R.id.start_download).performClick();
        host.waitFor("the failure", () -> host.visible(songs, "Track 5", R.id.start_download));
        assertFalse(host.visible(songs, "Track 5", R.id.start_playback));
        assertFalse(new File(host.app.getFilesDir(), "downloads/built_in/zebra.wav").exists());
    }
}
