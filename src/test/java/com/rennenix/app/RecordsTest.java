/*
 * Robolectric tests of saved records. setUp copies a bundled song into the start folder as a
 * game's take, opens the result screen with a score, and saves the record by returning to the
 * menu. It then walks through play together, the hint screen and records to reach the list, and
 * finds the entry by its localized timestamp title. The tests play and stop that record, delete it
 * by swipe and several at once through FileService, and choose it as the hint to reverse.
 */
package com.rennenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.rennenix.app.activity.HintActivity;
import com.rennenix.app.activity.MainActivity;
import com.rennenix.app.activity.PlaybackActivity;
import com.rennenix.app.activity.RecordingActivity;
import com.rennenix.app.activity.RecordsActivity;
import com.rennenix.app.activity.ResultActivity;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.provider.DataProvider;
import com.rennenix.app.service.FileService;
import com.rennenix.app.util.Utils;
import com.rennenix.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Records: a game's take saved from the result screen, then listed, played, deleted and reused.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    private Host host;
    /**
     * The records screen reached in setUp, used by every test.
     */
    private RecordsActivity records;
    /**
     * The list title of the saved record, derived in setUp from its file name.
     */
    private String title;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        Utils.setHelpWasShowed(host.app, true);
        // A game's take, as the recording screen leaves it.
        try (InputStream take = host.app.getAssets().open("songs/twinkle.wav")) {
            // Files.copy without options throws if recorded.wav already exists.
            Files.copy(take, new File(Utils.getInternalDirectoryPath(host.app, "start"), "recorded.wav").toPath());
        }
        // The result screen is opened directly with mode and score extras instead of by playing a
        // game.
        ResultActivity result = host.launch(new Intent(host.app, ResultActivity.class)
                .putExtra("game_mode", GameMode.PLAY_WITH_FRIENDS).putExtra("game_result", 70));
        host.press(result, R.string.button_main_menu);
        // The save is polled through the provider; exactly one row must exist before the walk to
        // the list.
        host.waitFor("the record", () -> count() == 1);
        MainActivity main = host.follow();
        host.press(main, R.string.button_play_together);
        RecordingActivity recording = host.follow();
        host.press(recording, R.string.button_hint);
        HintActivity hints = host.follow();
        host.press(hints, R.string.button_pick_records);
        records = host.follow();
        // The saved file is named by its timestamp, so stripping .wav and localizing the rest
        // gives the title the list shows. The folder must hold only this file for index 0 to be
        // the record.
        title = Utils.getTimestampLocalized(new File(host.app.getFilesDir(), "result").list()[0].replace(".wav", ""));
        host.waitFor("the list", () -> host.shows(records, title));
    }

    /**
     * Counts every row of the records table through the content resolver; try-with-resources
     * closes the cursor.
     */
    private int count() {
        try (Cursor cursor = host.app.getContentResolver().query(DataProvider.CONTENT_URI_RECORDS,
                null, null, null, null)) {
            return cursor.getCount();
        }
    }


    @Test
    public void aSavedRecordIsListedAndPlays() {
        // After each click, the row's other button is polled for, since the playback state changes
        // after the click returns.
        host.row(records, title).findViewById(R.id.start_playback).performClick();
        host.waitFor("the record to play", () -> host.visible(records, title, R.id.stop_playback));
        host.row(records, title).findViewById(R.id.stop_playback).performClick();
        host.waitFor("the record to stop", () -> host.visible(records, title, R.id.start_playback));
    }

    @Test
    public void aSwipeDeletesTheRecordAndItsFile() {
        View row = host.row(records, title);
        // The row's parent is the RecyclerView, which receives the gesture.
        RecyclerView list = (RecyclerView) row.getParent();
        // The drag runs along the row's vertical middle. It presses at x 10, makes ten moves each
        // a tenth of the list width further at 10 ms steps, and lifts a full width from the start
        // at 110 ms.
        float y = row.getTop() + row.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE,
                    10 + step * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP,
                10 + list.getWidth(), y, 0));
        // The swipe must remove both the provider row and the file in the result folder, after
        // which the list shows its empty label.
        host.waitFor("the record to go", () -> count() == 0);
        assertEquals(0, new File(host.app.getFilesDir(), "result").list().length);
        host.waitFor("the empty list", () -> records.findViewById(R.id.empty_label).isShown());

        // Several records deleted in one request.
        String[] paths = new String[2];
        // Two rows are inserted directly, pointing at 0.wav and 1.wav in the result folder; the
        // files themselves are not created.
        for (int i = 0; i < paths.length; i++) {
            paths[i] = new File(Utils.getInternalDirectoryPath(host.app, "result"), i + ".wav").getPath();
            ContentValues values = new ContentValues();
            values.put("title", Utils.getTimestamp());
            values.put("file", paths[i]);
            host.app.getContentResolver().insert(DataProvider.CONTENT_URI_RECORDS, values);
        }
        // One delete request carries the array of paths and the content uri as a string, and both
        // rows must go.
        host.app.startService(new Intent(host.app, FileService.class)
                .setAction("com.rennenix.app.intent.action.DELETE_FILE").putExtra("file_path", paths)
                .putExtra("content_uri", DataProvider.CONTENT_URI_RECORDS.toString()));
        host.waitFor("both records to go", () -> count() == 0);
    }

    @Test
    public void aRecordIsReversedAsTheHint() {
        // Pressing a record picks it as the hint. The recording screen must label it with the
        // title and enable reverse at once.
        host.press(records, title);
        RecordingActivity recording = host.follow();
        assertEquals(host.app.getString(R.string.label_record, title),
                ((TextView) recording.findViewById(R.id.music_track)).getText().toString());
        assertTrue(recording.findViewById(R.id.reverse_record).isEnabled());
        recording.findViewById(R.id.reverse_record).performClick();
        host.waitFor("the reversed record", () -> shadowOf(host.app).peekNextStartedActivity() != null);
        PlaybackActivity playback = host.follow();
        // The reversed file must be larger than the 44 bytes of a bare WAV header, so it carries
        // data.
        assertTrue(new File(playback.getFilePath()).length() > 44);
    }
}
