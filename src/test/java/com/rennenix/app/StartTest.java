/*
 * Checks how the app starts under Robolectric through the Host helper. One test launches from the
 * package manager's launch intent, counts the main menu's buttons by walking the view tree, and
 * follows Play alone to the songs list. The other checks that the first launch fills the songs and
 * lyrics tables and opens help, and that a second launch opens nothing and adds no rows.
 */
package com.rennenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.rennenix.app.activity.HelpActivity;
import com.rennenix.app.activity.MainActivity;
import com.rennenix.app.activity.SongsActivity;
import com.rennenix.app.provider.DataProvider;
import com.rennenix.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The app starts from the launcher on its main menu; the first launch imports the built-in
 * content and opens the help.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
    }

    private int count(android.net.Uri uri) {
        // try-with-resources closes the cursor once its row count is read.
        try (Cursor cursor = host.app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void theLauncherStartsTheMainMenu() {
        // The intent comes from the manifest's launcher entry, so MainActivity must be what that
        // entry names.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        MainActivity main = host.launch(launch);
        List<Button> buttons = new ArrayList<>();
        collect(main.getWindow().getDecorView(), buttons);
        assertEquals(5, buttons.size());
        host.press(main, R.string.button_play_alone);
        assertTrue(host.follow() instanceof SongsActivity);
    }

    @Test
    public void theFirstLaunchImportsTheContentAndOpensHelp() {
        host.launch(new Intent(host.app, MainActivity.class));
        // The import runs in a started service that waitFor pumps, and it must leave four rows in
        // each table.
        host.waitFor("the import", () -> count(DataProvider.CONTENT_URI_SONGS) == 4);
        assertEquals(4, count(DataProvider.CONTENT_URI_LYRICS));
        assertTrue(host.follow() instanceof HelpActivity);

        host.launch(new Intent(host.app, MainActivity.class));
        // follow() cleared the queue, so anything found here would have been asked for by the
        // second launch.
        assertNull(shadowOf(host.app).peekNextStartedActivity());
        assertNull(shadowOf(host.app).peekNextStartedService());
        // The count is still four, so the second launch did not import again.
        assertEquals(4, count(DataProvider.CONTENT_URI_SONGS));
    }

    private static void collect(View view, List<Button> buttons) {
        if (view instanceof Button) buttons.add((Button) view);
        // The instanceof check in the loop condition makes leaf views skip the loop, so the walk
        // visits every view depth-first.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), buttons);
        }
    }
}
