/*
 * Drives sharing a game result end to end under Robolectric through the Host helper. It launches a
 * ResultActivity, presses its share button, then waits while the host pumps started services and
 * the main looper. setUp copies a bundled WAV asset into the game directory as the reversed take,
 * which the sharing and upload tests use. Success is judged by the chooser intent and by the MP3
 * written to external storage. The other tests drive NetworkService and FileService directly, or
 * walk the error paths one after another, each later case inheriting the state left by the earlier
 * ones.
 */
package com.rennenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.rennenix.app.activity.ResultActivity;
import com.rennenix.app.model.ContentKeys;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.service.FileService;
import com.rennenix.app.service.NetworkService;
import com.rennenix.app.util.NetworkHelper;
import com.rennenix.app.util.Utils;
import com.rennenix.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Sharing a result: the reversed take encoded to MP3, uploaded, and its game link shared.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private Host host;
    private File take;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        // The reversed take of a game, as the fragment screens leave it.
        take = new File(Utils.getInternalDirectoryPath(host.app, "game"), "reversed.wav");
        try (InputStream sound = host.app.getAssets().open("songs/twinkle.wav")) {
            // Files.copy throws if the target already exists, so setUp needs a game directory that
            // starts without a take.
            Files.copy(sound, take.toPath());
        }
    }

    /**
     * Each call launches a fresh ResultActivity on top of the host's stack for a play-together
     * game scored 80, and the 80 reappears in the expected share message. The activity is returned
     * so a caller can answer its permission request.
     */
    private ResultActivity share() {
        ResultActivity result = host.launch(new Intent(host.app, ResultActivity.class)
                .putExtra("game_mode", GameMode.PLAY_TOGETHER).putExtra("game_result", 80));
        host.press(result, R.string.button_share_result);
        return result;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null both when no dialog was ever shown and when the latest one is hidden, so callers
        // can wait for a dialog to appear and also assert that it closed.
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString() : null;
    }

    /**
     * The MP3's duration in seconds, from its frame headers (MPEG-1 Layer III, 44100 Hz).
     */
    private static double mp3Duration(byte[] mp3) {
        int frames = 0;
        // Each pass checks one header and jumps by that frame's length, so the lengths must add up
        // exactly; otherwise a later check lands mid-frame and fails.
        for (int offset = 0; offset + 4 <= mp3.length; frames++) {
            // The masks clear the low bit of the second byte and the two low bits of the third, so
            // those may differ between frames while the rest of every header must match.
            assertEquals(0xFF, mp3[offset] & 0xFF);
            assertEquals(0xFA, mp3[offset + 1] & 0xFE);
            assertEquals(0x90, mp3[offset + 2] & 0xFC);
            // Frame length is 144 × bit rate ÷ sample rate plus the padding bit. In integer
            // arithmetic 144 × 128000 / 44100 is 417, so each frame is 417 or 418 bytes.
            offset += 144 * 128000 / 44100 + ((mp3[offset + 2] >> 1) & 1);
        }
        // Each Layer III frame holds 1152 samples; for example, 100 frames give 115200 / 44100 ≈
        // 2.61 seconds.
        return frames * 1152 / 44100.0;
    }

    @Test
    public void aResultIsSharedWithItsGameLink() throws Exception {
        share();
        // The dialog is waited for before the chooser, so the test fails if sharing never shows
        // the upload dialog.
        host.waitFor("the upload dialog", () -> dialogMessage() != null);
        host.waitFor("the share chooser", () -> shadowOf(host.app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text sits in the intent that the chooser wraps, not in the chooser itself.
        String message = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The share string is formatted with the score and a regex for the link, and the whole
        // message is then matched as a pattern. Any literal '?' in it is escaped so it is not read
        // as a quantifier.
        assertTrue(message, message.matches(host.app.getString(R.string.message_share, 80,
                "http://game-link.example/\\d+").replace("?", "\\?")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        File[] mp3 = new File(Environment.getExternalStorageDirectory(), Utils.APP_DIRECTORY).listFiles();
        assertEquals(1, mp3.length);
        // The expected length treats the take as a 44-byte header followed by 88200 bytes per
        // second. A 176444-byte take gives 2.0 s, and the MP3 must come within 0.1 s of it.
        double seconds = (take.length() - 44) / 88200.0;
        assertEquals(seconds, mp3Duration(Files.readAllBytes(mp3[0].toPath())), 0.1);
    }

    @Test
    public void overlappingUploadsEachReportTheirOwnLink() {
        // This service is built on its own, apart from the instance the host binds, and its
        // listener collects one report per upload.
        NetworkService service = Robolectric.buildService(NetworkService.class).create().get();
        List<String> reports = new ArrayList<>();
        service.setOnUploadListener(new NetworkHelper.OnUploadListener() {
            @Override
            public void onUploadCompleted(String url) {
                reports.add(url);
            }

            @Override
            public void onUploadProgress(String url, int progress) {}

            @Override
            public void onUploadError(String url, Exception error) {
                // Errors are recorded as text too, so a failed upload fails the link match below
                // and shows the error in the failure message.
                reports.add("error: " + error);
            }

            @Override
            public void onUploadResumed(String url) {}

            @Override
            public void onUploadPaused(String url) {}
        });
        // Slowing the server's chunks keeps the first upload running when the second one starts,
        // so the two overlap.
        host.server.chunkDelay = 10;
        service.uploadFile(null, take.getPath(), 30);
        // The same file is sent twice, differing only in the last argument, and each upload must
        // end with its own distinct link.
        service.uploadFile(null, take.getPath(), 60);
        host.waitFor("both reports", () -> reports.size() == 2);
        assertTrue(reports.toString(), reports.get(0).matches("http://game-link.example/\\d+"));
        assertTrue(reports.toString(), reports.get(1).matches("http://game-link.example/\\d+"));
        assertNotEquals(reports.get(0), reports.get(1));
    }

    @Test
    public void aFileThatIsNoWaveIsNotEncoded() throws Exception {
        // The file has a .wav name, so only its content can tell the encoder that it holds no
        // sound.
        File text = new File(host.app.getFilesDir(), "notes.wav");
        Files.write(text.toPath(), "no sound here".getBytes());
        List<Intent> results = new ArrayList<>();
        // The encoder answers with a local broadcast carrying the action it was started with, and
        // this receiver collects every answer.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("com.rennenix.app.intent.action.ENCODE_FILE"));
        host.app.startService(new Intent(host.app, FileService.class)
                .setAction("com.rennenix.app.intent.action.ENCODE_FILE").putExtra("file_path", text.getPath()));
        // waitFor pumps, which hands the started intent to the host's FileService.
        host.waitFor("the encoder's answer", () -> !results.isEmpty());
        assertTrue(results.get(0).hasExtra("error_code"));
    }

    /**
     * Four failures run in order on one host, each a fresh share on top of the last. The forged
     * keys and the lost network stay in place for the cases after them.
     */
    @Test
    public void sharingErrors() throws Exception {
        String connectionError = host.app.getString(R.string.label_connection_error);

        // Cancelled while uploading: no link is shared.
        host.server.chunkDelay = 50;
        share();
        String started = host.app.getString(R.string.label_upload_progress, 0);
        // Waiting for a message other than the 0% progress text makes sure the upload has begun
        // before it is cancelled.
        host.waitFor("the upload", () -> dialogMessage() != null && !started.equals(dialogMessage()));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        assertNull(dialogMessage());
        // The pause lets an upload still in flight reach its end. The pump then advances the main
        // looper by up to that second, so a late link would show as a started chooser or a
        // reopened dialog.
        Thread.sleep(1000);
        host.pump();
        assertNull(shadowOf(host.app).peekNextStartedActivity());
        assertNull(dialogMessage());
        host.server.chunkDelay = 0;

        // Keys that the server never issued.
        Utils.setContentKeys(host.app, new ContentKeys("forged"));
        // The server refuses keys it never issued, and the dialog reports this as a connection
        // error.
        share();
        host.waitFor("the refusal", () -> connectionError.equals(dialogMessage()));

        // No network.
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        share();
        host.waitFor("the network error", () -> connectionError.equals(dialogMessage()));
        // Nothing has taken from the started-activity queue since the cancel check, so this also
        // shows that the forged-keys case shared no link.
        assertNull(shadowOf(host.app).peekNextStartedActivity());

        // The storage permission refused.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResultActivity refused = share();
        // Refusing the storage permission in the dialog must bring up the warning toast.
        host.answerPermissions(refused, false);
        assertEquals(host.app.getString(R.string.warning_write_storage), ShadowToast.getTextOfLatestToast());
    }
}
