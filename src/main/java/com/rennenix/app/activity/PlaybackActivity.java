/*
 * Plays back a track for the game mode and file path given in the launching intent. It has start,
 * stop and new-game controls whose state the presenter sets through the view methods. Results of
 * the file split arrive as local broadcasts; a receiver registered in onCreate passes them to the
 * presenter until onDestroy removes it. Each button handler calls the presenter and plays the
 * click sound.
 */
package com.rennenix.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rennenix.app.R;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.presenter.PlaybackPresenter;
import com.rennenix.app.util.AnalyticsUtils;
import com.rennenix.app.view.PlaybackView;

public class PlaybackActivity extends PresenterActivity<PlaybackPresenter>
        implements PlaybackView<GameMode> {

    private LocalBroadcastManager mManager;
    private BroadcastReceiver mReceiver;
    private TextView mTitleText;
    private TextView mDescriptionText;
    private ImageButton mStartButton;
    private ImageButton mStopButton;
    private Button mNewButton;
    private PlaybackPresenter mPresenter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);

        // Records this screen under its analytics name each time the activity is created.
        AnalyticsUtils.setAnalyticsScreenName(this, AnalyticsUtils.ScreenName.REVERSED_ORIGINAL_TRACK);

        mTitleText = (TextView) findViewById(R.id.nav_title);
        mDescriptionText = (TextView) findViewById(R.id.nav_description);
        mStartButton = (ImageButton) findViewById(R.id.start_playback);
        mStopButton = (ImageButton) findViewById(R.id.stop_playback);
        mNewButton = (Button) findViewById(R.id.new_game);

        getPresenter().onSetContent();

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getPresenter().onReceiveResult(intent);
            }
        };

        mManager = LocalBroadcastManager.getInstance(this);
        // Only intents with the SPLIT_FILE action are delivered. LocalBroadcastManager keeps them
        // inside this app's process.
        mManager.registerReceiver(mReceiver, new IntentFilter("com.rennenix.app.intent.action.SPLIT_FILE"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the base class has released the sound player and destroyed the presenter. It
        // balances the registration in onCreate so the receiver does not outlive the activity.
        mManager.unregisterReceiver(mReceiver);
    }

    @Override
    public void onStartPlaybackClicked(View view) {
        // Unlike stop and new game, the click sound plays before the presenter starts playback.
        onPlaySound(R.raw.click);
        getPresenter().startPlayback();
    }

    @Override
    public void onStopPlaybackClicked(View view) {
        getPresenter().stopPlayback();
        onPlaySound(R.raw.click);
    }

    @Override
    public void onNewGameClicked(View view) {
        getPresenter().newGame();
        onPlaySound(R.raw.click);
    }

    @Override
    public void setKeepScreenEnabled(boolean enabled) {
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
    public void setStartPlaybackVisibility(int visibility) {
        // Takes a View visibility constant such as View.VISIBLE or View.GONE and passes it
        // straight to the button.
        mStartButton.setVisibility(visibility);
    }

    @Override
    public void setStopPlaybackVisibility(int visibility) {
        mStopButton.setVisibility(visibility);
    }

    @Override
    public void setNewGameEnabled(boolean enabled) {
        mNewButton.setEnabled(enabled);
    }

    @Override
    public GameMode getGameMode() {
        return (GameMode) getIntent().getSerializableExtra("game_mode");
    }

    @Override
    public String getFilePath() {
        // Returns null when the intent has no file_path extra.
        return getIntent().getStringExtra("file_path");
    }

    @NonNull
    @Override
    public PlaybackPresenter getPresenter() {
        // Created lazily because PresenterActivity.onCreate needs the presenter before this class
        // assigns any field.
        if (mPresenter == null) {
            mPresenter = PlaybackPresenter.newInstance(this, this);
        }
        return mPresenter;
    }

}
