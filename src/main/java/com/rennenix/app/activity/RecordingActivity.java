/*
 * Screen where the player records audio, with an optional lyrics text hint or audio hint, acting
 * as the passive view for RecordingPresenter. onCreate picks one of three layouts from the
 * launching intent's extras and binds the views. It then asks the presenter to fill the content
 * and registers a local receiver that sends trim and reverse broadcasts to the presenter until
 * onDestroy unregisters it. Click handlers forward to the presenter and pair each action with a
 * sound through onPlaySound. The presenter drives the screen back through the setter methods and
 * reads hint, file and game mode settings through the intent getters, and getPresenter creates it
 * lazily and keeps it in a field.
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
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rennenix.app.R;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.presenter.RecordingPresenter;
import com.rennenix.app.util.AnalyticsUtils;
import com.rennenix.app.util.Utils;
import com.rennenix.app.view.AnimatedIndicator;
import com.rennenix.app.view.RecordingView;

public class RecordingActivity extends PresenterActivity<RecordingPresenter> implements RecordingView<GameMode> {


    private static final String TAG = "RecordingActivity";

    /**
     * Requested as a whole by onRequestRecordingPermission, while isRecordingPermissionGranted
     * checks only index 0, RECORD_AUDIO.
     */
    private static final String[] REQUEST_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO
    };

    private TextView mTitleText;
    /**
     * mLyricsText, mMusicText and the two playback buttons are bound only by their own layout and
     * stay null otherwise, which is why their setters below check for null.
     */
    private TextView mMusicText;
    private TextView mLyricsText;
    private TextView mStatusText;
    private TextView mDescriptionText;
    private Button mReverseButton;
    private AnimatedIndicator mIndicator;
    private ImageButton mStartRecordingButton;
    private ImageButton mStopRecordingButton;
    private ImageButton mStartPlaybackButton;
    private ImageButton mStopPlaybackButton;

    /**
     * Both are assigned in onCreate and released in onDestroy, so they are null before onCreate
     * runs.
     */
    private BroadcastReceiver mReceiver;
    private LocalBroadcastManager mManager;
    /**
     * Null until the first getPresenter call; inside this class it is only read through
     * getPresenter.
     */
    private RecordingPresenter mPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set screen name for analytics
        AnalyticsUtils.setAnalyticsScreenName(this, AnalyticsUtils.ScreenName.ORIGINAL_TRACK_RECORDING);

        // The text hint wins when both kinds are present: an intent with hint_text and
        // hint_records gets the lyrics layout, so no playback buttons are bound.
        if (isTextHintEnabled()) {
            setContentView(R.layout.activity_recording_lyrics);

            mLyricsText = (TextView) findViewById(R.id.song_lyrics);
            // ScrollingMovementMethod lets long lyrics scroll inside the TextView itself without
            // an enclosing ScrollView.
            mLyricsText.setMovementMethod(new ScrollingMovementMethod());
        } else if (isAudioHintEnabled()) {
            setContentView(R.layout.activity_recording_music);

            mMusicText = (TextView) findViewById(R.id.music_track);
            mStartPlaybackButton = (ImageButton) findViewById(R.id.start_playback);
            mStopPlaybackButton = (ImageButton) findViewById(R.id.stop_playback);
        } else {
            setContentView(R.layout.activity_recording);
        }

        // These ids are looked up whichever layout was chosen, and they are bound before
        // onSetContent runs because the setters that fill the screen dereference these fields.
        mTitleText = (TextView) findViewById(R.id.nav_title);
        mDescriptionText = (TextView) findViewById(R.id.nav_description);
        mIndicator = (AnimatedIndicator) findViewById(R.id.animated_indicator);
        mStartRecordingButton = (ImageButton) findViewById(R.id.start_recording);
        mStopRecordingButton = (ImageButton) findViewById(R.id.stop_recording);
        mReverseButton = (Button) findViewById(R.id.reverse_record);
        mStatusText = (TextView) findViewById(R.id.recording_status);

        // Set the UI content
        getPresenter().onSetContent();

        // Setup broadcast receiver
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent is passed whole, so the presenter gets its action and can tell a trim
                // result from a reverse result.
                getPresenter().onReceiveResult(intent);
            }
        };

        // Only these two actions reach the receiver; other local broadcasts are not delivered to
        // it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rennenix.app.intent.action.TRIM_FILE");
        filter.addAction("com.rennenix.app.intent.action.REVERSE_FILE");

        // Register broadcast receiver
        mManager = LocalBroadcastManager.getInstance(this);
        // LocalBroadcastManager delivers only broadcasts sent within this app's process, on the
        // main thread, so the presenter may update views from onReceive.
        mManager.registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate; without it the manager would keep the anonymous
        // receiver, and through it this activity, after destruction.
        mManager.unregisterReceiver(mReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the request code and grant results are passed on; the code, here
        // Utils.REQUEST_RECORD_AUDIO, lets the presenter match the answer to its request.
        getPresenter().onRequestPermissionResult(requestCode, grantResults);
    }

    @Override
    public void onRequestRecordingPermission() {
        // The answer arrives later in onRequestPermissionsResult, not as a return value of this
        // call.
        ActivityCompat.requestPermissions(this, REQUEST_PERMISSIONS, Utils.REQUEST_RECORD_AUDIO);
    }

    @Override
    public boolean isRecordingPermissionGranted() {
        int permissionRecord = ActivityCompat.checkSelfPermission(this, REQUEST_PERMISSIONS[0]);
        return permissionRecord == PackageManager.PERMISSION_GRANTED;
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
    public void onStartPlaybackClicked(View view) {
        getPresenter().startPlayback();

        onPlaySound(R.raw.click);
    }

    @Override
    public void onStopPlaybackClicked(View view) {
        getPresenter().stopPlayback();

        onPlaySound(R.raw.click);
    }

    @Override
    public void onReverseRecordClicked(View v) {
        getPresenter().reverseRecord();

        onPlaySound(R.raw.click);
    }

    @Override
    public void onRequestHintClicked(View view) {
        getPresenter().requestHint();

        // Uses the oi sound instead of the click used by the other handlers.
        onPlaySound(R.raw.oi);
    }

    @Override
    public void startRecordingAnimation() {
        mIndicator.startAnimation();
    }

    @Override
    public void stopRecordingAnimation() {
        mIndicator.stopAnimation();
    }

    @Override
    public void setKeepScreenEnabled(boolean isEnabled) {
        // FLAG_KEEP_SCREEN_ON holds only while this window is visible; clearing it lets the normal
        // screen timeout resume.
        if (isEnabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void setTitleText(String titleText) {
        mTitleText.setText(titleText);
    }

    @Override
    public void setDescriptionText(String descriptionText) {
        mDescriptionText.setText(descriptionText);
    }

    @Override
    public void setWarningText(String warningText) {
        // Shows a toast instead of setting a text view, so each call shows a new short-lived
        // message.
        Utils.getToast(this, warningText).show();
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
    public void setStartPlaybackVisibility(int visibility) {
        // The playback buttons exist only in the music layout; with the other layouts this is a
        // no-op.
        if (mStartPlaybackButton != null) {
            mStartPlaybackButton.setVisibility(visibility);
        }
    }

    @Override
    public void setStopPlaybackVisibility(int visibility) {
        if (mStopPlaybackButton != null) {
            mStopPlaybackButton.setVisibility(visibility);
        }
    }

    @Override
    public void setReverseRecordEnabled(boolean isEnabled) {
        mReverseButton.setEnabled(isEnabled);
    }

    @Override
    public void setReverseRecordText(String reverseRecordText) {
        mReverseButton.setText(reverseRecordText);
    }

    @Override
    public void setRecordingStatusText(String recordingText) {
        mStatusText.setText(recordingText);
    }

    @Override
    public void setSongLyricsText(String songLyrics) {
        // Has an effect only when onCreate chose the lyrics layout.
        if (mLyricsText != null) {
            mLyricsText.setText(songLyrics);
        }
    }

    @Override
    public void setMusicTrackText(String musicTrack) {
        // Has an effect only when onCreate chose the music layout.
        if (mMusicText != null) {
            mMusicText.setText(musicTrack);
        }
    }

    @Override
    public boolean isTextHintEnabled() {
        Intent intent = getIntent();
        // Checks presence only: an extra stored under hint_text with a null value still enables
        // the text hint, while getHintText then returns null.
        return intent.hasExtra("hint_text");
    }

    @Override
    public String getHintText() {
        Intent intent = getIntent();
        return intent.getStringExtra("hint_text");
    }

    @Override
    public boolean isAudioHintEnabled() {
        Intent intent = getIntent();
        // Example: hint_records alone gives true here and true from isRecords; hint_audio alone
        // gives true here but false from isRecords.
        return intent.hasExtra("hint_audio")
                || intent.hasExtra("hint_records");
    }

    @Override
    public boolean isRecords() {
        Intent intent = getIntent();
        return intent.hasExtra("hint_records");
    }

    @Override
    public String getHintFilePath() {
        Intent intent = getIntent();
        // Returns null when the file_path extra is absent, as does getHintFileName for file_name.
        return intent.getStringExtra("file_path");
    }

    @Override
    public String getHintFileName() {
        Intent intent = getIntent();
        return intent.getStringExtra("file_name");
    }

    @Override
    public GameMode getGameMode() {
        Intent intent = getIntent();
        // getSerializableExtra returns null when game_mode is missing, and a value of another type
        // fails the cast with ClassCastException.
        return (GameMode) intent.getSerializableExtra("game_mode");
    }

    @NonNull
    @Override
    public RecordingPresenter getPresenter() {
        // Lazy creation lets onCreate and every callback share one presenter; it is not
        // synchronized, so callers are expected to stay on the main thread.
        if (mPresenter == null) {
            mPresenter = RecordingPresenter.newInstance(this, this);
        }
        return mPresenter;
    }
}
