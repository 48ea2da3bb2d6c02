package com.rennenix.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rennenix.app.service.FileService;
import com.rennenix.app.service.NetworkService;

import io.branch.referral.Branch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The device's part for the app under Robolectric, for the tests and the start command: grants
 * the permissions, mounts the external storage with some music on it, runs started services and
 * connects bound ones, plays media, feeds the microphone, starts activities as the system does,
 * and runs the stand-ins for the app's server, the store and Branch's server.
 */
public final class Host {

    private static final long TIMEOUT = 30000;
    private static final int MEDIA_DURATION = 2000;

    public final Application app = RuntimeEnvironment.getApplication();
    public final Microphone microphone = new Microphone();
    public final StandInServer server;
    public final StoreStandIn store;
    private final NetworkService mNetworkService;
    private final Deque<ActivityController<? extends Activity>> mActivities = new ArrayDeque<>();
    private FileService mFileService;
    private int mStartId;
    private long mLastPump = System.currentTimeMillis();

    public static Host start() throws IOException {
        return new Host(StoreStandIn.class);
    }

    public Host(Class<? extends StoreStandIn> store) throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("stubs", "device", "Music"))) {
            for (Path file : files) {
                Files.copy(file, music.toPath().resolve(file.getFileName().toString()));
            }
        }
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        this.store = Robolectric.setupContentProvider(store, StoreStandIn.AUTHORITY);
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0));
        ShadowAudioRecord.setSource(microphone);
        server = StandInServer.start();
        server.chunkDelay = 0;

        mNetworkService = Robolectric.buildService(NetworkService.class).create().get();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkService.class),
                mNetworkService.onBind(new Intent(app, NetworkService.class)));

        startBranch();
    }

    /**
     * Branch keeps one instance for the process; each run of the app gets a fresh one.
     */
    private void startBranch() {
        try {
            Field instance = Branch.class.getDeclaredField("branchReferral_");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Branch.getInstance(app).setBranchRemoteInterface(new BranchServerStandIn());
    }

    /**
     * Starts the activity that the intent names, as the system does: the one on top pauses, the
     * new one is created, started and resumed, then the old one stops.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        ActivityController<? extends Activity> top = mActivities.peek();
        if (top != null) top.pause();
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (top != null) top.stop();
        mActivities.push(controller);
        pump();
        return (T) controller.get();
    }

    /**
     * Starts the activity that the app asked for last, the one on top; any asked for before it
     * stay below, unseen.
     */
    public <T extends Activity> T follow() {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) throw new AssertionError("No activity was started");
        shadowOf(app).clearNextStartedActivities();
        return launch(next);
    }

    /**
     * Hands a new intent to the activity on top, as the system does for a running singleTask
     * activity that the intent names.
     */
    public void newIntent(Intent intent) {
        mActivities.peek().newIntent(intent);
        pump();
    }

    /**
     * Recreates the activity on top from its saved state, as a change of configuration does. The
     * new one is resumed but not yet drawn, and what it asked for runs at the next pump.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T recreate() {
        ActivityController<? extends Activity> old = mActivities.pop();
        Bundle state = new Bundle();
        old.pause().stop().saveInstanceState(state).destroy();
        ActivityController<? extends Activity> fresh = Robolectric.buildActivity(old.get().getClass(),
                old.get().getIntent()).create(state).start().restoreInstanceState(state).postCreate(state).resume();
        mActivities.push(fresh);
        return (T) fresh.get();
    }

    /**
     * Closes the activity on top, hands its result to the one below if it asked for it, and
     * brings that one back.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T close() {
        ActivityController<? extends Activity> top = mActivities.pop();
        Activity closed = top.get();
        top.pause();
        ActivityController<? extends Activity> below = mActivities.peek();
        if (below != null) {
            try {
                shadowOf(below.get()).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(),
                        shadowOf(closed).getResultIntent());
            } catch (RuntimeException notForResult) {
                // It was not started for a result.
            }
            below.restart().resume();
        }
        top.stop().destroy();
        pump();
        return below != null ? (T) below.get() : null;
    }

    /**
     * The user answers the permission dialog that the activity opened.
     */
    public void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        pump();
    }

    /**
     * The store's purchase screen answers the purchase that the activity asked for.
     */
    public void answerPurchase(Activity activity) {
        Intent request = shadowOf(app).getNextStartedActivity();
        if (request == null) throw new AssertionError("No purchase was asked for");
        Instrumentation.ActivityResult answer = store.answer(request);
        shadowOf(activity).receiveResult(request, answer.getResultCode(), answer.getResultData());
        pump();
    }

    /**
     * Clicks the view that shows the text, as the user does.
     */
    public void press(Activity activity, int text) {
        press(activity, activity.getString(text));
    }

    public void press(Activity activity, String text) {
        row(activity, text).performClick();
        pump();
    }

    /**
     * The view that shows the text, or the list item that holds it.
     */
    public View row(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("Nothing shows " + text);
        for (View item = view; item.getParent() instanceof View; item = (View) item.getParent()) {
            if (item.getParent() instanceof RecyclerView) return item;
        }
        return view;
    }

    /**
     * Whether the screen shows the text.
     */
    public boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /**
     * Whether the view with the id, in the list item or view that shows the text, is visible.
     */
    public boolean visible(Activity activity, String text, int id) {
        return shows(activity, text) && row(activity, text).findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * What the screen shows: the text of each view that shows some, buttons marked as such.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            texts.add((view instanceof Button ? "[" + ((TextView) view).getText() + "]"
                    : ((TextView) view).getText().toString()));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Runs the services that were started and what the main thread has to do.
     */
    public void pump() {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (FileService.class.getName().equals(service.getComponent().getClassName())) {
                if (mFileService == null) {
                    mFileService = Robolectric.buildService(FileService.class).create().get();
                }
                mFileService.onStartCommand(service, 0, ++mStartId);
            } else {
                mNetworkService.onStartCommand(service, 0, ++mStartId);
            }
        }
        // The main thread's clock keeps pace with real time, as a device's does.
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(now - mLastPump, 1000)));
        mLastPump = now;
    }

    /**
     * Runs the app until the condition holds.
     */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
