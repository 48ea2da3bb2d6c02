/*
 * Drives a music picker that previews audio tracks and hands a chosen track to RecordingActivity.
 * A MediaHelper plays one file at a time, and its completion and error callbacks feed a small
 * READY/PLAYING/STOPPED/ERROR state. Starting a track, clicking an item or stopping the screen
 * first ends any running playback. The view is told which file is playing and keeps the screen on
 * only while playback runs. The state is saved across recreation, but PLAYING is written as
 * STOPPED.
 */
package com.rennenix.app.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.rennenix.app.R;
import com.rennenix.app.activity.RecordingActivity;
import com.rennenix.app.model.AudioTrack;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.util.MediaHelper;
import com.rennenix.app.view.MusicView;

/**
 * The {@link Presenter} for the {@link MusicView}
 */
public class MusicPresenter extends ActivityPresenter<MusicView<AudioTrack, GameMode>> {

    private static final String TAG = "MusicPresenter";

    private static final String KEY_STATE = "state";

    /**
     * The lifecycle of preview playback. ERROR is only entered from the helper's error callback.
     */
    public enum State {
        READY, PLAYING, STOPPED, ERROR
    }

    private State mState = State.READY;

    private MediaHelper mHelper;

    public MusicPresenter(@NonNull Context context, @NonNull MusicView<AudioTrack, GameMode> view) {
        super(context, view);

        mHelper = new MediaHelper(context);
        mHelper.setOnPlaybackListener(new MediaHelper.OnPlaybackListener() {
            @Override
            public void onPlaybackCompletion() {
                // The guard skips a second stopPlayback when playback was already stopped by hand.
                if (mState == State.PLAYING) {
                    stopPlayback();
                }
            }

            @Override
            public void onPlaybackError(int what, int extra) {
                if (mState == State.PLAYING) {
                    stopPlayback();
                }
                // Set after stopPlayback, which would otherwise overwrite it with STOPPED.
                mState = State.ERROR;
            }
        });
    }

    public static MusicPresenter newInstance(@NonNull Context context,
            @NonNull MusicView<AudioTrack, GameMode> view) {
        return new MusicPresenter(context, view);
    }

    @Override
    public void onSetContent() {
        if (getView() != null) {
            getView().setTitleText(mContext.getString(R.string.title_music));
            getView().setDescriptionText(mContext.getString(R.string.description_music));
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mState = (State) savedInstanceState.getSerializable(KEY_STATE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // PLAYING is saved as STOPPED, so a restored screen never believes audio is still
            // running.
            outState.putSerializable(KEY_STATE, mState == State.PLAYING ? State.STOPPED : mState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Any state other than READY means a track was played before, so the view drops its
        // playing marker and refreshes.
        if (mState != State.READY && getView() != null) {
            getView().setPlaybackFile(null);
            getView().onDataChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mState == State.PLAYING) {
            stopPlayback();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (getView() != null) {
            getView().onExitAnimation();
        }
    }

    public void startPlayback(String filePath) {
        // Only one track plays at a time; the current one is stopped first.
        if (mState == State.PLAYING) {
            stopPlayback();
        }

        if (getView() != null) {
            getView().setPlaybackFile(filePath);
            getView().setKeepScreenEnabled(true);
            getView().onDataChanged();
        }

        // The view is updated before the helper starts, and the state becomes PLAYING regardless
        // of whether the view exists.
        mHelper.startPlayback(filePath);
        mState = State.PLAYING;
    }

    public void stopPlayback() {
        if (getView() != null) {
            getView().setPlaybackFile(null);
            getView().setKeepScreenEnabled(false);
            getView().onDataChanged();
        }

        mHelper.stopPlayback();
        // STOPPED rather than READY, so onStart still clears the view afterwards.
        mState = State.STOPPED;
    }

    public void itemClicked(AudioTrack item) {
        if (mState == State.PLAYING) {
            stopPlayback();
        }

        if (getView() != null) {
            // The file name is built as artist, dash, title; for example artist "A" and title "B"
            // give "A - B". hint_audio marks the file as an audio hint.
            mContext.startActivity(new Intent(mContext, RecordingActivity.class)
                    .putExtra("game_mode", getView().getGameMode())
                    .putExtra("file_name",
                            item.getArtist() + " - " + item.getTitle())
                    .putExtra("file_path", item.getFile())
                    .putExtra("hint_audio", true));
            getView().onEnterAnimation();
        }
    }
}
