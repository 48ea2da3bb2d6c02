/*
 * Drives recording through the AudioRecorder singleton and playback through an Android
 * MediaPlayer, passing their callbacks on to listeners set by the caller. While recording, each
 * level update feeds a small state machine. A warning is raised once the level has stayed below
 * Utils.MIN_SOUND_LEVEL for longer than Utils.LOW_LEVEL_TIMEOUT, and cleared when the level rises
 * again. Listeners are null-checked at every callback, so events reach only listeners set
 * beforehand.
 */
package com.rennenix.app.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class MediaHelper {

    private static final String TAG = "MediaHelper";

    private Context mContext;
    private AudioRecorder mRecorder;
    private OnRecordListener mRecordListener;
    private MediaPlayer mPlayer;
    private OnPlaybackListener mPlaybackListener;
    /**
     * mIsLevelLow marks an ongoing run of low levels, mIsWarningVisible marks that the warning was
     * sent for that run, and mLastCheckTime holds when the run began.
     */
    private boolean mIsLevelLow, mIsWarningVisible;
    private long mLastCheckTime;

    public MediaHelper(Context context) {
        mContext = context;
    }

    /**
     * Configures the recorder, then prepares and starts it in that order; the low-level state is
     * reset for the new recording.
     */
    public void startRecording(String filePath) {
        Log.d(TAG, "Recording to file " + filePath);
        mRecorder = AudioRecorder.getInstance();
        mRecorder.setOutputFile(filePath);
        mRecorder.setMinSoundLevel(0);
        mRecorder.setMaxRecordingTime(Utils.MAX_RECORDING_TIME);
        mRecorder.setOnRecordListener(new AudioRecorder.OnRecordListener() {

            @Override
            public void onRecordCompletion() {
                if (mRecordListener != null) {
                    mRecordListener.onRecordCompletion();
                }
            }

            @Override
            public void onRecordError(int errorCode) {
                if (mRecordListener != null) {
                    mRecordListener.onRecordError(errorCode);
                }
            }

            // The timeout check comes before the run is marked, so the first low reading never
            // warns. Example with timeout T: a low level at t0 starts the run, and a low level
            // after t0 + T warns once. Any level at or above the minimum sends false only if a run
            // was active, then resets. Every level is still forwarded.
            @Override
            public void onRecordLevelChange(int level) {
                if (level >= Utils.MIN_SOUND_LEVEL) {
                    if (mIsLevelLow) {
                        if (mRecordListener != null) {
                            mRecordListener.onRecordLevelWarning(false);
                        }
                        mIsLevelLow = mIsWarningVisible = false;
                        mLastCheckTime = 0;
                    }
                } else {
                    if (mIsLevelLow && !mIsWarningVisible && System.currentTimeMillis() - mLastCheckTime > Utils.LOW_LEVEL_TIMEOUT) {
                        if (mRecordListener != null) {
                            mRecordListener.onRecordLevelWarning(true);
                        }
                        mIsWarningVisible = true;
                    }
                    if (!mIsLevelLow) {
                        mLastCheckTime = System.currentTimeMillis();
                        mIsLevelLow = true;
                    }
                }
                if (mRecordListener != null) {
                    mRecordListener.onRecordLevelChange(level);
                }
            }

        });
        mRecorder.prepare();
        mRecorder.start();
        mIsLevelLow = mIsWarningVisible = false;
        mLastCheckTime = 0;
    }

    /**
     * Stops only a recorder that is recording but always releases it; nulling it makes repeated
     * calls do nothing.
     */
    public void stopRecording() {
        if (mRecorder != null) {
            if (mRecorder.getState() == AudioRecorder.State.RECORDING) {
                mRecorder.stop();
            }
            mRecorder.release();
            mRecorder = null;
        }
    }

    public void startPlayback(String filePath) {
        Log.d(TAG, "Playing file " + filePath);
        // A player still left from an earlier call is released first.
        stopPlayback();
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mPlaybackListener != null) {
                    mPlaybackListener.onPlaybackCompletion();
                }
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int type, int extra) {
                if (mPlaybackListener != null) {
                    mPlaybackListener.onPlaybackError(type, extra);
                }
                Log.e(TAG, "error type: " + type + " extra code: " + extra);
                // Returning false makes MediaPlayer also call the completion listener, so
                // onPlaybackCompletion follows onPlaybackError.
                return false;
            }
        });
        try {
            // The asset prefix is stripped to get the path inside the app assets; those are read
            // through a descriptor with an offset and a length, closed once the source is set.
            if (filePath.startsWith("file:///android_asset/")) {
                AssetFileDescriptor afd = mContext.getAssets().openFd(filePath
                        .substring("file:///android_asset/".length()));
                mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                mPlayer.setDataSource(filePath);
            }
            // prepare() is synchronous and blocks the calling thread until the source is ready.
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            // I/O failures are reported as type 0, extra 0; the player stays allocated until
            // stopPlayback or the next startPlayback.
            if (mPlaybackListener != null) {
                mPlaybackListener.onPlaybackError(0, 0);
            }
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Stops only if playing, then resets and releases; nulling the player makes repeated calls do
     * nothing.
     */
    public void stopPlayback() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void setOnRecordListener(OnRecordListener listener) {
        mRecordListener = listener;
    }

    public void setOnPlaybackListener(OnPlaybackListener listener) {
        mPlaybackListener = listener;
    }

    public interface OnRecordListener {

        void onRecordCompletion();

        void onRecordError(int errorCode);

        void onRecordLevelChange(int level);

        /**
         * Called with true when the level stays low past the timeout, and with false when it
         * recovers afterward.
         */
        void onRecordLevelWarning(boolean isVisible);

    }

    public interface OnPlaybackListener {

        void onPlaybackCompletion();

        void onPlaybackError(int type, int extra);

    }

}
