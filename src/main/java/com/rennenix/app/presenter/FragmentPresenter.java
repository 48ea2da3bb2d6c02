/*
 * Drives one step of a multi-step game: it plays the current input clip, records the user's take
 * into a per-step WAV file, and opens the next step's activity. On the last step it chains three
 * FileService jobs, combine then reverse then compare, each started from the previous job's reply
 * in onReceiveResult, and opens the result screen with the score. Five State fields track
 * playback, recording and each job; they are saved across recreation and decide which controls the
 * view shows or enables.
 */
package com.rennenix.app.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.rennenix.app.R;
import com.rennenix.app.activity.FragmentActivity;
import com.rennenix.app.activity.ResultActivity;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.service.FileService;
import com.rennenix.app.util.MediaHelper;
import com.rennenix.app.util.Utils;
import com.rennenix.app.view.FragmentView;

/**
 * Each instance serves fragment mFragmentNumber, counted from 1, out of mFragmentCount; the view
 * supplies the game mode, number and input paths at construction.
 */
public class FragmentPresenter extends ActivityPresenter<FragmentView<GameMode>> {

    // Constants
    public static final String TAG = "FragmentPresenter";
    /**
     * Bundle keys for the five states and the score; save and restore must use the same keys.
     */
    private static final String KEY_PLAYBACK_STATE = "playback_state";
    private static final String KEY_RECORDING_STATE = "recording_state";
    private static final String KEY_COMBINE_STATE = "combine_state";
    private static final String KEY_REVERSE_STATE = "reverse_state";
    private static final String KEY_COMPARE_STATE = "compare_state";
    private static final String KEY_GAME_RESULT = "game_result";

    // Variables
    private MediaHelper mHelper;
    private GameMode mGameMode;
    /**
     * Source clips, one per fragment, indexed by fragment number minus one.
     */
    private String[] mInputPaths;
    /**
     * Recording targets built in the constructor with the same indexing as mInputPaths.
     */
    private String[] mOutputPaths;
    /**
     * Score reported by the compare job; 0 until that reply arrives.
     */
    private int mGameResult;
    private int mFragmentNumber, mFragmentCount;
    private String mFileDirectory;
    /**
     * All five start READY; an ERROR in any job stops the chain until a new recording resets the
     * job states.
     */
    private State mPlaybackState = State.READY;
    private State mRecordingState = State.READY;
    private State mCombineState = State.READY;
    private State mReverseState = State.READY;
    private State mCompareState = State.READY;

    // Enums
    public enum State {
        /**
         * One enum shared by the five state fields; each field uses only its own subset, e.g.
         * playback moves among READY, PLAYING, STOPPED and ERROR.
         */
        READY, PLAYING, STOPPED, RECORDING, RECORDED, COMBINING, COMBINED, REVERSING, REVERSED, COMPARING, COMPARED, ERROR
    }

    // Constructor
    public FragmentPresenter(@NonNull Context context, @NonNull FragmentView<GameMode> view) {
        super(context, view);

        // Initialize variables
        mHelper = new MediaHelper(context);
        // Both callbacks call stopPlayback only while PLAYING, so a late callback after a manual
        // stop does not run it again.
        mHelper.setOnPlaybackListener(new MediaHelper.OnPlaybackListener() {
            @Override
            public void onPlaybackCompletion() {

                // Stop playback
                if (mPlaybackState == State.PLAYING) {
                    stopPlayback();
                }

            }

            @Override
            public void onPlaybackError(int errorType, int errorCode) {

                // Stop playback
                if (mPlaybackState == State.PLAYING) {
                    stopPlayback();
                }

                // Set after stopPlayback, which would otherwise leave STOPPED.
                mPlaybackState = State.ERROR;

            }

        });
        mHelper.setOnRecordListener(new MediaHelper.OnRecordListener() {
            @Override
            public void onRecordCompletion() {

                // Stop recording
                if (mRecordingState == State.RECORDING) {
                    stopRecording();
                }

            }

            @Override
            public void onRecordError(int errorCode) {

                // Stop recording
                if (mRecordingState == State.RECORDING) {
                    stopRecording();
                }

                // Update views
                if (getView() != null) {
                    // Replaces the success text that stopRecording just set, and disables next so
                    // a failed take cannot be submitted.
                    getView().setRecordingStatusText(mContext.getString(R.string.label_recording_error_short));
                    getView().setNextFragmentEnabled(false);
                }

                // Set after stopRecording so ERROR replaces its RECORDED; nextFragment then
                // refuses to advance.
                mRecordingState = State.ERROR;

            }

            @Override
            public void onRecordLevelChange(int amplitude) {

                // Update views
                if (amplitude >= Utils.MIN_SOUND_LEVEL && getView() != null) {
                    // Animates only at or above Utils.MIN_SOUND_LEVEL, the same level later passed
                    // to the combine job as its trim level.
                    getView().startRecordingAnimation();
                }

            }

            @Override
            public void onRecordLevelWarning(boolean isWarning) {

                // Update views
                if (getView() != null) {
                    // Switches between the warning label and the normal recording label as the
                    // flag changes.
                    if (isWarning) {
                        getView().setRecordingStatusText(mContext.getString(R.string.label_recording_warning_short));
                    } else {
                        getView().setRecordingStatusText(mContext.getString(R.string.label_recording));
                    }
                }

            }

        });
        mGameMode = view.getGameMode();
        mFragmentNumber = view.getFragmentNumber();
        mInputPaths = view.getFilePaths();
        // The count comes from the number of input paths, e.g. three paths give fragments 1 to 3
        // and output files 0.wav, 1.wav and 2.wav.
        mFragmentCount = mInputPaths.length;
        mOutputPaths = new String[mFragmentCount];
        // Output files and the later job requests all use this directory name.
        mFileDirectory = "game";
        for (int i = 0; i < mFragmentCount; i ++) {
            // Every fragment's presenter builds this same list, so the last one sees the takes of
            // all earlier fragments.
            mOutputPaths[i] = Utils.getInternalFilePath(context, i + ".wav", mFileDirectory);
        }

    }

    // Static constructor
    public static FragmentPresenter newInstance(@NonNull Context context, @NonNull FragmentView<GameMode> view) {
        return new FragmentPresenter(context, view);
    }

    // Method to set content
    @Override
    public void onSetContent() {

        // Update views
        if (getView() != null) {
            getView().setTitleText(mContext.getString(R.string.title_fragment, mFragmentNumber));
            getView().setDescriptionText(mContext.getString(R.string.description_fragment));
            getView().setProgressIndicatorVisibility(View.VISIBLE);
            getView().setMaxProgress(mFragmentCount);
            // Progress counts finished steps: on fragment 2 of 3 the bar shows 1 of 3.
            getView().setCurrentProgress(mFragmentNumber - 1);
        }

    }

    // Methods to handle state
    @Override
    public void onRestoreInstanceState(Bundle state) {
        // With a null bundle the READY defaults and a score of 0 stay in place.
        if (state != null) {
            mPlaybackState = (State)state.getSerializable(KEY_PLAYBACK_STATE);
            mRecordingState = (State)state.getSerializable(KEY_RECORDING_STATE);
            mCombineState = (State)state.getSerializable(KEY_COMBINE_STATE);
            mReverseState = (State)state.getSerializable(KEY_REVERSE_STATE);
            mCompareState = (State)state.getSerializable(KEY_COMPARE_STATE);
            mGameResult = state.getInt(KEY_GAME_RESULT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        if (state != null) {
            // A running playback or recording is saved as STOPPED or RECORDED, so a restored
            // presenter never believes media is still active; a restored RECORDED take still lets
            // next proceed.
            state.putSerializable(KEY_PLAYBACK_STATE, mPlaybackState == State.PLAYING ? State.STOPPED : mPlaybackState);
            state.putSerializable(KEY_RECORDING_STATE, mRecordingState == State.RECORDING ? State.RECORDED : mRecordingState);
            state.putSerializable(KEY_COMBINE_STATE, mCombineState);
            state.putSerializable(KEY_REVERSE_STATE, mReverseState);
            state.putSerializable(KEY_COMPARE_STATE, mCompareState);
            state.putInt(KEY_GAME_RESULT, mGameResult);
        }
    }

    @Override
    public void onStart() {
        // Rebuilds every control from the five states, so a view recreated in the middle of a job
        // shows the right buttons and labels.
        super.onStart();

        // Update views
        if (getView() != null) {
            getView().setStartPlaybackVisibility(mPlaybackState == State.PLAYING ? View.INVISIBLE : View.VISIBLE);
            getView().setStopPlaybackVisibility(mPlaybackState == State.PLAYING ? View.VISIBLE : View.INVISIBLE);
            getView().setStartRecordingVisibility(mRecordingState == State.RECORDING ? View.INVISIBLE : View.VISIBLE);
            getView().setStopRecordingVisibility(mRecordingState == State.RECORDING ? View.VISIBLE : View.INVISIBLE);
            // Next is enabled only with a finished take and no job running.
            getView().setNextFragmentEnabled(mRecordingState == State.RECORDED && mCombineState != State.COMBINING && mReverseState != State.REVERSING && mCompareState != State.COMPARING);
            // Any error text takes priority over the success text.
            if (mRecordingState == State.ERROR || mCombineState == State.ERROR || mReverseState == State.ERROR || mCompareState == State.ERROR) {
                getView().setRecordingStatusText(mContext.getString(R.string.label_recording_error_short));
            } else if (mRecordingState == State.RECORDED) {
                getView().setRecordingStatusText(mContext.getString(R.string.label_recording_success_short));
            }
            // While a job runs, the button shows progress text; otherwise it reads show result on
            // the last fragment (e.g. 3 of 3) and next fragment before that.
            if (mCombineState == State.COMBINING || mReverseState == State.REVERSING || mCompareState == State.COMPARING) {
                getView().setNextFragmentText(mContext.getString(R.string.button_reverse_progress));
            } else {
                getView().setNextFragmentText(mContext.getString(mFragmentNumber == mFragmentCount ? R.string.button_show_result : R.string.button_next_fragment));
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop playback or recording
        if (mPlaybackState == State.PLAYING) {
            stopPlayback();
        } else if (mRecordingState == State.RECORDING) {
            stopRecording();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Update views
        if (getView() != null) {
            // Plays the view's exit animation when the user goes back.
            getView().onExitAnimation();
        }

    }

    // Methods to start/stop playback and recording
    public void startPlayback() {

        // Stop recording
        if (mRecordingState == State.RECORDING) {
            stopRecording();
        }

        // Update views
        if (getView() != null) {
            getView().setStartPlaybackVisibility(View.INVISIBLE);
            getView().setStopPlaybackVisibility(View.VISIBLE);
            getView().setKeepScreenEnabled(true);
        }

        // Start playback
        mHelper.startPlayback(mInputPaths[mFragmentNumber - 1]);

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

    public void startRecording() {

        // Stop playback
        if (mPlaybackState == State.PLAYING) {
            stopPlayback();
        }

        // Update views
        if (getView() != null)  {
            // Without permission it asks for it and returns before any recording state changes;
            // onRequestPermissionResult starts recording again once granted.
            if (!getView().isRecordingPermissionGranted()) {
                getView().onRequestRecordingPermission();
                return;
            } else {
                getView().setRecordingStatusText(mContext.getString(R.string.label_recording));
                getView().setStartRecordingVisibility(View.INVISIBLE);
                getView().setStopRecordingVisibility(View.VISIBLE);
                getView().setNextFragmentEnabled(false);
                getView().setKeepScreenEnabled(true);
            }
        }

        // Start recording
        mHelper.startRecording(mOutputPaths[mFragmentNumber - 1]);

        // A new take invalidates earlier combine, reverse and compare results.
        mRecordingState = State.RECORDING;
        mCombineState = State.READY;
        mReverseState = State.READY;
        mCompareState = State.READY;

    }

    public void stopRecording() {

        // Update views
        if (getView() != null) {
            // Always shows the success text; onRecordError, which calls this method, replaces it
            // afterwards.
            getView().setRecordingStatusText(mContext.getString(R.string.label_recording_success_short));
            getView().setStopRecordingVisibility(View.INVISIBLE);
            getView().setStartRecordingVisibility(View.VISIBLE);
            getView().setNextFragmentEnabled(true);
            getView().setKeepScreenEnabled(false);
            getView().stopRecordingAnimation();
        }

        // Stop recording
        mHelper.stopRecording();

        mRecordingState = State.RECORDED;

    }

    // Method to start file services
    public void nextFragment() {

        // Stop playback
        if (mPlaybackState == State.PLAYING) {
            stopPlayback();
        }

        // A finished compare means the score is ready, so next opens the result; this covers a
        // compare that finished while the presenter was stopped.
        if (mCompareState == State.COMPARED) {
            startResult();
        } else if (mRecordingState != State.RECORDED || mCombineState == State.COMBINING || mReverseState == State.REVERSING || mCompareState == State.COMPARING) {
            // Refuses while there is no finished take or while any job is running.
            return;
        } else if (mFragmentNumber < mFragmentCount) {

            // Start next fragment
            if (mContext != null) {
                // Opens a new activity for the next number with the same input paths; its
                // presenter starts with fresh READY states.
                mContext.startActivity(new Intent(mContext, FragmentActivity.class)
                        .putExtra("game_mode", mGameMode)
                        .putExtra("file_path", mInputPaths)
                        .putExtra("fragment_number", mFragmentNumber + 1));
            }

            if (getView() != null) {
                getView().onEnterAnimation();
            }

            Log.d(TAG, "Starting fragment " + (mFragmentNumber + 1) + " of " + mFragmentCount);

        } else {

            // Combine files
            if (mContext != null) {
                // Last fragment: combines all takes with Utils.MIN_SOUND_LEVEL as trim level,
                // starting the chain whose replies arrive in onReceiveResult.
                mContext.startService(new Intent(mContext, FileService.class)
                        .setAction("com.rennenix.app.intent.action.COMBINE_FILES")
                        .putExtra("trim_level", Utils.MIN_SOUND_LEVEL)
                        .putExtra("file_path", mOutputPaths)
                        .putExtra("file_directory", mFileDirectory));
            }

            // Update views
            if (getView() != null) {
                getView().setNextFragmentText(mContext.getString(R.string.button_reverse_progress));
                getView().setNextFragmentEnabled(false);
            }

            // From here next stays blocked until the chain ends or fails.
            mCombineState = State.COMBINING;

        }

    }

    // Method to start result screen
    private void startResult() {

        // Start result screen
        if (mContext != null) {
            // Passes the game mode and the stored score to the result screen.
            mContext.startActivity(new Intent(mContext, ResultActivity.class)
                    .putExtra("game_mode", mGameMode)
                    .putExtra("game_result", mGameResult));
        }

        if (getView() != null) {
            getView().onEnterAnimation();
        }

    }

    // Method to handle permission result
    public void onRequestPermissionResult(int requestCode, int[] grantResults) {
        // Only the record-audio request is handled; a grant starts recording only while started,
        // otherwise the user must press record again.
        if (requestCode == Utils.REQUEST_RECORD_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mIsStarted) {
                    startRecording();
                }                                                                         // Start recording if afforded permission
            } else {
                if (getView() != null) {
                    getView().setWarningText(mContext.getString(R.string.warning_recording));
                }
                Log.w(TAG, "Recording permission denied");                                    // Log warning otherwise
            }
        }
    }

    // Method to handle service result
    public void onReceiveResult(Intent intent) {
        // Each case ignores a reply unless its own job is in progress, so stale or repeated
        // replies change nothing.
        switch (intent.getAction()) {
            case "com.rennenix.app.intent.action.COMBINE_FILES":

                if (mCombineState != State.COMBINING) {
                    break;
                } else if (intent.getBooleanExtra("task_completed", false)) {

                    // Reverse file
                    if (mContext != null) {
                        // Reverses the combined file named in the reply's file_path.
                        mContext.startService(new Intent(mContext, FileService.class)
                                .setAction("com.rennenix.app.intent.action.REVERSE_FILE")
                                .putExtra("file_path", intent.getStringExtra("file_path"))
                                .putExtra("file_directory", mFileDirectory));
                    }

                    mCombineState = State.COMBINED;
                    mReverseState = State.REVERSING;

                } else {

                    // Update views
                    if (getView() != null) {
                        // On failure the chain stops: next is disabled and recording drops to
                        // READY, so a new take is needed, and startRecording then resets all job
                        // states.
                        getView().setRecordingStatusText(mContext.getString(R.string.label_recording_error_short));
                        getView().setNextFragmentText(mContext.getString(R.string.button_show_result));
                        getView().setNextFragmentEnabled(false);
                    }

                    mCombineState = State.ERROR;
                    mRecordingState = State.READY;

                }

                break;
            case "com.rennenix.app.intent.action.REVERSE_FILE":

                if (mReverseState != State.REVERSING) {
                    break;
                } else if (intent.getBooleanExtra("task_completed", false)) {

                    // Compare files
                    if (mContext != null) {
                        // Compares the reversed file with a recording stored under the start
                        // directory.
                        mContext.startService(new Intent(mContext, FileService.class)
                                .setAction("com.rennenix.app.intent.action.COMPARE_FILES")
                                .putExtra("file_path", new String[] {
                                        intent.getStringExtra("file_path"),
                                        Utils.getInternalFilePath(mContext, "recorded.wav", "start")}));
                    }

                    mReverseState = State.REVERSED;
                    mCompareState = State.COMPARING;

                } else {

                    // Update views
                    if (getView() != null) {
                        getView().setRecordingStatusText(mContext.getString(R.string.label_recording_error_short));
                        getView().setNextFragmentText(mContext.getString(R.string.button_show_result));
                        getView().setNextFragmentEnabled(false);
                    }

                    mReverseState = State.ERROR;
                    mRecordingState = State.READY;

                }

                break;
            case "com.rennenix.app.intent.action.COMPARE_FILES":

                if (mCompareState != State.COMPARING) {
                    break;
                } else if (intent.getBooleanExtra("task_completed", false)) {

                    // Store game result
                    mGameResult = intent.getIntExtra("game_result", 0);

                    // Start result screen
                    if (mIsStarted) {
                        // If the presenter is stopped, only COMPARED is stored and nextFragment
                        // opens the result on the next press.
                        startResult();
                    }

                    mCompareState = State.COMPARED;

                } else {

                    // Update views
                    if (getView() != null) {
                        getView().setRecordingStatusText(mContext.getString(R.string.label_recording_error_short));
                        getView().setNextFragmentText(mContext.getString(R.string.button_show_result));
                        getView().setNextFragmentEnabled(false);
                    }

                    mCompareState = State.ERROR;
                    mRecordingState = State.READY;

                }

                break;
        }
    }

}
