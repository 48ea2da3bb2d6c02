/*
 * Lets the user replay a recorded file and then start a game from it by having FileService split
 * the file into fragments. Two state machines run side by side. Playback goes through a
 * MediaHelper, and splitting is driven by newGame and the result passed to onReceiveResult. The
 * game mode and input path are read from the view once, in the constructor. The split output paths
 * are kept with both states across recreation, so once a file is split, later newGame calls reuse
 * the stored paths instead of splitting again.
 */
package com.rennenix.app.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.rennenix.app.R;
import com.rennenix.app.activity.FragmentActivity;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.service.FileService;
import com.rennenix.app.util.MediaHelper;
import com.rennenix.app.util.Utils;
import com.rennenix.app.view.PlaybackView;

/**
 * The {@link Presenter} for the {@link PlaybackView}
 */
public class PlaybackPresenter extends ActivityPresenter<PlaybackView<GameMode>> {

    public static final String TAG = "PlaybackPresenter";

    private static final String KEY_PLAYBACK_STATE = "playback_state";

    private static final String KEY_SPLITTING_STATE = "splitting_state";

    private static final String KEY_OUTPUT_PATHS = "output_paths";

    /**
     * One enum serves both state fields. Playback uses READY, PLAYING, STOPPED and ERROR_PLAYBACK,
     * and splitting uses READY, SPLITTING, SPLIT and ERROR_SPLITTING.
     */
    public enum State {
        READY, PLAYING, STOPPED, SPLITTING, SPLIT, ERROR_PLAYBACK, ERROR_SPLITTING
    }

    private State mPlaybackState = State.READY;

    private State mSplittingState = State.READY;

    private MediaHelper mHelper;

    private GameMode mGameMode;

    private String mInputPath;

    private String mFileDirectory;

    /**
     * Set only by a successful split result or by restore; until then it is null.
     */
    private String[] mOutputPaths;

    public PlaybackPresenter(@NonNull Context context,
            @NonNull PlaybackView<GameMode> view) {
        super(context, view);

        mHelper = new MediaHelper(context);
        mHelper.setOnPlaybackListener(new MediaHelper.OnPlaybackListener() {
            @Override
            public void onPlaybackCompletion() {
                if (mPlaybackState == State.PLAYING) {
                    stopPlayback();
                }
            }

            @Override
            public void onPlaybackError(int what, int extra) {
                if (mPlaybackState == State.PLAYING) {
                    stopPlayback();
                }
                // Set after stopPlayback so the STOPPED it writes is replaced.
                mPlaybackState = State.ERROR_PLAYBACK;
            }
        });

        // Captured once; later changes to the view's mode or path are not seen.
        mGameMode = view.getGameMode();
        mInputPath = view.getFilePath();
        // Sent unchanged to FileService as "file_directory" on every split request.
        mFileDirectory = "start";
    }

    public static PlaybackPresenter newInstance(@NonNull Context context,
            @NonNull PlaybackView<GameMode> view) {
        return new PlaybackPresenter(context, view);
    }

    @Override
    public void onSetContent() {
        if (getView() != null) {
            String title = null;
            // There is no default branch, so a mode outside these three leaves the title null.
            switch (mGameMode) {
                case PLAY_TOGETHER:
                    title = mContext.getString(R.string.title_new_game_together);
                    break;
                case PLAY_WITH_FRIENDS:
                    title = mContext.getString(R.string.title_new_game_friends);
                    break;
                case PLAY_ALONE:
                    title = mContext.getString(R.string.title_new_game_alone);
                    break;
            }
            getView().setTitleText(title);

            getView().setDescriptionText(mContext.getString(mGameMode == GameMode.PLAY_ALONE
                    ? R.string.description_playback_alone : R.string.description_playback));
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mPlaybackState = (State) savedInstanceState.getSerializable(KEY_PLAYBACK_STATE);
            mSplittingState = (State) savedInstanceState.getSerializable(KEY_SPLITTING_STATE);
            mOutputPaths = savedInstanceState.getStringArray(KEY_OUTPUT_PATHS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putSerializable(KEY_PLAYBACK_STATE,
                    mPlaybackState == State.PLAYING ? State.STOPPED : mPlaybackState);
            outState.putSerializable(KEY_SPLITTING_STATE, mSplittingState);
            outState.putStringArray(KEY_OUTPUT_PATHS, mOutputPaths);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getView() != null) {
            // Syncs the buttons with the state: start shows unless playing, and stop shows only
            // while playing.
            getView()
                    .setStartPlaybackVisibility(
                            mPlaybackState == State.PLAYING ? View.INVISIBLE : View.VISIBLE);
            getView()
                    .setStopPlaybackVisibility(
                            mPlaybackState == State.PLAYING ? View.VISIBLE : View.INVISIBLE);
            // New game is disabled only while the last split failed.
            getView().setNewGameEnabled(mSplittingState != State.ERROR_SPLITTING);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mPlaybackState == State.PLAYING) {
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

    public void startPlayback() {
        if (getView() != null) {
            getView().setStartPlaybackVisibility(View.INVISIBLE);
            getView().setStopPlaybackVisibility(View.VISIBLE);
            getView().setKeepScreenEnabled(true);
        }

        // Always plays the original input file, not the split fragments.
        mHelper.startPlayback(mInputPath);
        mPlaybackState = State.PLAYING;
    }

    public void stopPlayback() {
        if (getView() != null) {
            getView().setStopPlaybackVisibility(View.INVISIBLE);
            getView().setStartPlaybackVisibility(View.VISIBLE);
            getView().setKeepScreenEnabled(false);
        }

        mHelper.stopPlayback();
        mPlaybackState = State.STOPPED;
    }

    public void newGame() {
        if (mPlaybackState == State.PLAYING) {
            stopPlayback();
        }

        // Three cases: SPLIT reuses mOutputPaths at once; SPLITTING does nothing, so repeated taps
        // cannot queue a second split; READY or ERROR_SPLITTING sends a new split request.
        if (mSplittingState == State.SPLIT) {
            startGame();
        } else if (mSplittingState != State.SPLITTING) {
            if (mContext != null) {
                // fragment_count comes from Utils.getDifficultyLevel, so the difficulty setting
                // decides how many pieces are asked for.
                mContext.startService(
                        new Intent(mContext, FileService.class)
                                .setAction("com.rennenix.app.intent.action.SPLIT_FILE")
                                .putExtra("file_path", mInputPath)
                                .putExtra("file_directory", mFileDirectory)
                                .putExtra("fragment_count",
                                        Utils.getDifficultyLevel(mContext)));
            }
            // Marked as splitting right away, so results are accepted and further taps are ignored
            // until one arrives.
            mSplittingState = State.SPLITTING;
        }
    }

    public void onReceiveResult(Intent intent) {
        // Results are ignored unless a split is pending, for example a second delivery after the
        // state is already SPLIT.
        if (mSplittingState == State.SPLITTING) {
            String action = intent.getAction();
            if (action.equals("com.rennenix.app.intent.action.SPLIT_FILE")) {
                if (intent.getBooleanExtra("task_completed", false)) {
                    // The fragment paths arrive as a string array under "file_path".
                    mOutputPaths = intent.getStringArrayExtra("file_path");
                    // If the presenter is not started, only the state moves to SPLIT, and the next
                    // newGame launches the game with the stored paths.
                    if (mIsStarted) {
                        startGame();
                    }
                    mSplittingState = State.SPLIT;
                } else {
                    if (getView() != null) {
                        // A failed split disables new game; the next newGame call tries the split
                        // again.
                        getView().setNewGameEnabled(false);
                    }
                    mSplittingState = State.ERROR_SPLITTING;
                }
            }
        }
    }

    /**
     * Opens FragmentActivity with the mode and fragment paths, then plays the enter animation.
     */
    private void startGame() {
        if (mContext != null) {
            mContext.startActivity(new Intent(mContext, FragmentActivity.class)
                    .putExtra("game_mode", mGameMode)
                    .putExtra("file_path", mOutputPaths));
        }

        if (getView() != null) {
            getView().onEnterAnimation();
        }
    }
}
