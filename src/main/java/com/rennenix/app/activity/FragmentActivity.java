/*
 * Screen for recording and playing back one fragment of a game. It binds its views, sends each
 * button click to a presenter created on first use, and provides setters the presenter calls to
 * change text, progress, button visibility and the keep-screen-on flag. The game mode, file paths
 * and fragment number come from the extras of the intent that started it. Between onCreate and
 * onDestroy it listens on the in-process broadcast bus for three file actions and passes every
 * intent it receives to the presenter. Requests for the record-audio permission and their results
 * also go through the presenter.
 */
package com.rennenix.app.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rennenix.app.R;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.presenter.FragmentPresenter;
import com.rennenix.app.util.Utils;
import com.rennenix.app.view.AnimatedIndicator;
import com.rennenix.app.view.FragmentView;
import com.rennenix.app.view.ProgressIndicator;

public class FragmentActivity extends PresenterActivity<FragmentPresenter> implements FragmentView<GameMode> {

    private static final String TAG = FragmentActivity.class.getSimpleName();

    /**
     * Holds one entry, and isRecordingPermissionGranted checks only index 0, so a second
     * permission added here would be requested but not checked.
     */
    private static final String REQUEST_PERMISSIONS[] = new String[] {Manifest.permission.RECORD_AUDIO};

    private AnimatedIndicator mAnimatedIndicator;
    private ProgressIndicator mProgressIndicator;

    private TextView mTitleText;
    private TextView mDescriptionText;
    private ImageButton mStartPlaybackButton;
    private ImageButton mStopPlaybackButton;
    private ImageButton mStartRecordingButton;
    private ImageButton mStopRecordingButton;
    private TextView mStatusText;
    private Button mNextButton;

    private LocalBroadcastManager mManager;
    private BroadcastReceiver mReceiver;

    /**
     * Stays null until getPresenter first runs, and is then reused for the life of the activity.
     */
    private FragmentPresenter mPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        // Every view field is assigned before onSetContent, because the setters the presenter may
        // call from there write straight to these fields and would hit null otherwise.
        mAnimatedIndicator = (AnimatedIndicator) findViewById(R.id.animated_indicator);
        mProgressIndicator = (ProgressIndicator) findViewById(R.id.progress_indicator);

        mTitleText = (TextView) findViewById(R.id.nav_title);
        mDescriptionText = (TextView) findViewById(R.id.nav_description);
        mStartPlaybackButton = (ImageButton) findViewById(R.id.start_playback);
        mStopPlaybackButton = (ImageButton) findViewById(R.id.stop_playback);
        mStartRecordingButton = (ImageButton) findViewById(R.id.start_recording);
        mStopRecordingButton = (ImageButton) findViewById(R.id.stop_recording);
        mStatusText = (TextView) findViewById(R.id.recording_status);
        mNextButton = (Button) findViewById(R.id.next_fragment);

        // Runs only after all view lookups, so any setter invoked during content setup finds its
        // view.
        getPresenter().onSetContent();

        // The receiver does no filtering of its own: whichever of the three registered actions
        // arrives, the whole intent goes to the presenter.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getPresenter().onReceiveResult(intent);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rennenix.app.intent.action.COMBINE_FILES");
        filter.addAction("com.rennenix.app.intent.action.REVERSE_FILE");
        filter.addAction("com.rennenix.app.intent.action.COMPARE_FILES");

        // LocalBroadcastManager delivers only broadcasts sent inside this process. Because
        // registration lasts until onDestroy, results can still reach the presenter while the
        // activity is stopped.
        mManager = LocalBroadcastManager.getInstance(this);
        mManager.registerReceiver(mReceiver, new IntentFilter(filter));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate. Without it, the manager would keep holding the
        // anonymous receiver and, through it, this destroyed activity.
        mManager.unregisterReceiver(mReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code and grant results are passed on, so the presenter can identify the
        // answer only by comparing the code with Utils.REQUEST_RECORD_AUDIO.
        getPresenter().onRequestPermissionResult(requestCode, grantResults);
    }

    @Override
    public void onRequestRecordingPermission() {
        // The user's answer comes back later in onRequestPermissionsResult with this same request
        // code.
        ActivityCompat.requestPermissions(this, REQUEST_PERMISSIONS, Utils.REQUEST_RECORD_AUDIO);
    }

    @Override
    public boolean isRecordingPermissionGranted() {
        return ActivityCompat.checkSelfPermission(this, REQUEST_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onStartPlaybackClicked(View view) {
        // Start actions play the click before calling the presenter, while stop and next actions
        // call the presenter first and then play it.
        onPlaySound(R.raw.click);
        getPresenter().startPlayback();
    }

    @Override
    public void onStopPlaybackClicked(View view) {
        getPresenter().stopPlayback();
        onPlaySound(R.raw.click);
    }

    @Override
    public void onStartRecordingClicked(View view) {
        onPlaySound(R.raw.click);
        getPresenter().startRecording();
    }

    @Override
    public void onStopRecordingClicked(View view) {
        getPresenter().stopRecording();
        onPlaySound(R.raw.click);
    }

    @Override
    public void onNextFragmentClicked(View view) {
        getPresenter().nextFragment();
        onPlaySound(R.raw.click);
    }

    @Override
    public void startRecordingAnimation() {
        mAnimatedIndicator.startAnimation();
    }

    @Override
    public void stopRecordingAnimation() {
        mAnimatedIndicator.stopAnimation();
    }

    @Override
    public void setKeepScreenEnabled(boolean enabled) {
        // FLAG_KEEP_SCREEN_ON applies only to this window, so the screen may still turn off once
        // another window is in front.
        if (enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void setTitleText(String text) {
        mTitleText.setText(text);
    }

    @Override
    public void setDescriptionText(String text) {
        mDescriptionText.setText(text);
    }

    @Override
    public void setWarningText(String text) {
        // Warnings appear as a short toast, not in any view on this screen.
        Utils.getToast(this, text).show();
    }

    @Override
    public void setMaxProgress(int maxProgress) {
        mProgressIndicator.setMaxProgress(maxProgress);
    }

    @Override
    public void setCurrentProgress(int currentProgress) {
        mProgressIndicator.setCurrentProgress(currentProgress);
    }

    @Override
    public void setProgressIndicatorVisibility(int visibility) {
        mProgressIndicator.setVisibility(visibility);
    }

    @Override
    public void setStartPlaybackVisibility(int visibility) {
        mStartPlaybackButton.setVisibility(visibility);
    }

    @Override
    public void setStopPlaybackVisibility(int visibility) {
        mStopPlaybackButton.setVisibility(visibility);
    }

    @Override
    public void setStartRecordingVisibility(int visibility) {
        mStartRecordingButton.setVisibility(visibility);
    }

    @Override
    public void setStopRecordingVisibility(int visibility) {
        mStopRecordingButton.setVisibility(visibility);
    }

    @Override
    public void setRecordingStatusText(String text) {
        mStatusText.setText(text);
    }

    @Override
    public void setNextFragmentEnabled(boolean enabled) {
        mNextButton.setEnabled(enabled);
    }

    @Override
    public void setNextFragmentText(String text) {
        mNextButton.setText(text);
    }

    @Override
    public GameMode getGameMode() {
        // Returns null when the starting intent has no game_mode extra.
        return (GameMode) getIntent().getSerializableExtra("game_mode");
    }

    @Override
    public String[] getFilePaths() {
        // Returns null when the starting intent has no file_path extra.
        return getIntent().getStringArrayExtra("file_path");
    }

    @Override
    public int getFragmentNumber() {
        // Defaults to 1 when the extra is missing, so numbering starts at 1.
        return getIntent().getIntExtra("fragment_number", 1);
    }

    @NonNull
    @Override
    public FragmentPresenter getPresenter() {
        // Lazy creation gives every caller the same presenter, built with this activity passed for
        // both arguments.
        if (mPresenter == null) {
            mPresenter = FragmentPresenter.newInstance(this, this);
        }
        return mPresenter;
    }

}
