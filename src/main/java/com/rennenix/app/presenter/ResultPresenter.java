/*
 * Runs the result screen after a game: it shows the score and its description, plays the recorded
 * and reversed WAV files through MediaHelper, and shares the result. Sharing is a chain of steps.
 * shareResult asks FileService to encode the reversed file, and onReceiveResult takes that result
 * and asks NetworkService to upload it. The upload listener's onUploadCompleted then opens a share
 * chooser that carries the returned URL. Three State fields track playback, encoding and upload.
 * They survive instance-state saves, and onStart redraws the buttons and the upload dialog from
 * them. onStart starts and binds NetworkService, onDestroy unbinds it, and stopping playback is
 * where the rating prompt may appear.
 */
package com.rennenix.app.presenter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;

import com.rennenix.app.R;
import com.rennenix.app.activity.MainActivity;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.provider.DataProvider;
import com.rennenix.app.service.FileService;
import com.rennenix.app.service.NetworkService;
import com.rennenix.app.util.MediaHelper;
import com.rennenix.app.util.NetworkHelper;
import com.rennenix.app.util.Utils;
import com.rennenix.app.view.ResultView;

public class ResultPresenter extends ActivityPresenter<ResultView<GameMode>>
        implements ServicePresenter {

    public static final String TAG = "ResultPresenter";
    /**
     * Bundle keys that onSaveInstanceState writes and onRestoreInstanceState reads back: the three
     * states, the upload progress and the file URL.
     */
    private static final String KEY_PLAYBACK_STATE = "playback_state";
    private static final String KEY_ENCODING_STATE = "encoding_state";
    private static final String KEY_UPLOAD_STATE = "upload_state";
    private static final String KEY_UPLOAD_PROGRESS = "upload_progress";
    private static final String KEY_FILE_URL = "file_url";
    private MediaHelper mHelper;
    /**
     * Each state starts at READY. Playback moves among PLAYING_REVERSED, PLAYING_RECORDED, STOPPED
     * and ERROR, and encoding among ENCODING, ENCODED and ERROR. Upload moves among UPLOADING,
     * UPLOADED and ERROR, and cancelUpload returns it to READY.
     */
    private State mPlaybackState = State.READY, mEncodingState = State.READY,
            mUploadState = State.READY;
    /**
     * The two paths are fixed in the constructor. mFileUrl stays null until an upload completes or
     * a saved URL is restored.
     */
    private String mRecordedPath, mReversedPath, mFileUrl;
    /**
     * mUploadProgress holds the last value the upload listener reported, so onStart can show it
     * again after the dialog was hidden.
     */
    private int mGameResult, mUploadProgress;
    private GameMode mGameMode;
    /**
     * onStart binds only while this is false and onDestroy unbinds only while it is true, so
     * repeated starts do not bind twice.
     */
    private boolean mServiceBound;

    /**
     * One enum shared by the three state fields; each field uses only some of its values.
     */
    public enum State {
        READY, PLAYING_REVERSED, PLAYING_RECORDED, STOPPED,
        ENCODING, ENCODED, UPLOADING, UPLOADED, ERROR
    }

    @Override
    public void onBindService() {
        // Flags of 0 mean the binding does not create the service, which is why onStart calls
        // startService before it binds.
        if (mContext != null) {
            mContext.bindService(new Intent(mContext, NetworkService.class),
                    mConnection, 0);
        }
        mServiceBound = true;
    }

    @Override
    public void onUnbindService() {
        if (mContext != null) {
            mContext.unbindService(mConnection);
        }
        mServiceBound = false;
    }

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; onReceiveResult
     * and cancelUpload check it before use.
     */
    private NetworkService mService;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to NetworkService.NetworkBinder, so the service must hand back
            // that binder type.
            mService = ((NetworkService.NetworkBinder) service).getService();
            // The upload listener is registered again on every connection, so upload events reach
            // this presenter.
            mService.setOnUploadListener(new NetworkHelper.OnUploadListener() {
                @Override
                public void onUploadCompleted(String fileUrl) {
                    // The URL is stored before startChooser runs because the share text embeds
                    // mFileUrl.
                    mFileUrl = fileUrl;
                    if (getView() != null) {
                        getView().setUploadDialogVisible(false);
                    }
                    // The chooser opens only while the screen is started. Otherwise the UPLOADED
                    // state lets a later shareResult open it with the stored URL.
                    if (mIsStarted) {
                        startChooser();
                    }
                    mUploadState = State.UPLOADED;
                }

                @Override
                public void onUploadProgress(String fileUrl, int progress) {
                    if (getView() != null) {
                        getView().setDialogMessageText(
                                mContext.getString(
                                        R.string.label_upload_progress,
                                        progress));
                    }
                    // The value is kept so onStart can rebuild the progress message after the
                    // screen returns.
                    mUploadProgress = progress;
                }

                @Override
                public void onUploadError(String fileUrl, Exception e) {
                    if (getView() != null) {
                        getView().setDialogMessageText(
                                mContext.getString(
                                        R.string.label_connection_error));
                    }
                    // The dialog stays up with the error text, and onStart shows it again while
                    // the state remains ERROR.
                    mUploadState = State.ERROR;
                }

                // Pause and resume events change no state here.
                @Override
                public void onUploadPaused(String fileUrl) {}

                @Override
                public void onUploadResumed(String fileUrl) {}
            });
            Log.d(TAG, mService.getClass().getSimpleName() +
                    " connected to " + TAG);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, mService.getClass().getSimpleName() +
                    " disconnected from " + TAG);
            // Dropping the reference makes the null checks skip service calls until the service
            // connects again.
            mService = null;
        }
    };

    /**
     * Returns false on API 23 and up when Utils.isGetAccountsTaboo is set or GET_ACCOUNTS is not
     * granted. Otherwise it stores whether the user or the app version changed, then requires a
     * network connection, that change, and a games count above one. Example: connected, version
     * changed and a count of 2 gives true; the same with a count of 1 gives false.
     */
    private boolean isReadyToRate() {
        if (Build.VERSION.SDK_INT > 22) {
            if (Utils.isGetAccountsTaboo(mContext)) {
                return false;
            } else if (getView() != null &&
                    !getView().isGetAccountsPermissionGranted()) {
                // Rating is retried once the permission result arrives
                getView().onRequestGetAccountsPermission();
                return false;
            }
        }
        boolean userParametersChanged = Utils.isUserWasChanged(mContext) ||
                Utils.isVersionWasChanged(mContext);
        // The flag is stored on every call that gets this far, even when the result is false, and
        // the constructor reads it back to decide whether to count a game.
        Utils.setUserParametersChanged(mContext, userParametersChanged);
        return Utils.isNetworkConnected(mContext) &&
                userParametersChanged &&
                Utils.getGamesCount(mContext) > 1;
    }

    /**
     * Shows the rating prompt in place of the description and wires the rating bar. It then
     * records that the prompt was shown, clears the changed flag and resets the games counter, so
     * the count check in isReadyToRate must be met again.
     */
    private void askToRate() {
        if (getView() != null) {
            getView().setRateListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(
                        RatingBar ratingBar, float rating, boolean fromUser) {
                    // Ratings below 4 open a feedback email chooser, and 4 or more open the app's
                    // store listing through a market URI. Example: 3.5 goes to feedback and 4.0 to
                    // the store.
                    if (rating < 4f) {
                        Intent send = new Intent(Intent.ACTION_SEND);
                        // FLAG_ACTIVITY_NEW_TASK is set because mContext need not be an Activity.
                        send.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        send.setType("vnd.android.cursor.item/email");
                        send.putExtra(Intent.EXTRA_EMAIL,
                                new String[] { "support@feedback.example" });
                        mContext.startActivity(Intent.createChooser(send,
                                mContext.getString(R.string.rate_send_feedback)));
                    } else {
                        Intent rate = new Intent(Intent.ACTION_VIEW);
                        rate.setData(Uri.parse(
                                "market://details?id=com.rennenix.app"));
                        mContext.startActivity(rate);
                    }
                    // Whichever way the user rated, the bar is hidden and a thank-you text takes
                    // its place.
                    getView().setRateViewVisibility(View.GONE);
                    getView().setRateText(
                            mContext.getString(R.string.rate_thanks));
                }
            });
            getView().setDescriptionVisibility(View.GONE);
            getView().setRateText(mContext.getString(R.string.rate_game));

            getView().setRateTextVisibility(View.VISIBLE);
            getView().setRateViewVisibility(View.VISIBLE);
            Utils.setRateWasShown(mContext);
            Utils.setUserParametersChanged(mContext, false);
            Utils.resetGamesCounter(mContext);
        }
    }

    /**
     * Builds a plain-text share message from mGameResult and mFileUrl and wraps it in a chooser.
     * If the launch fails, the user sees a toast and the error is logged instead of being thrown.
     * With no context it does nothing.
     */
    private void startChooser() {
        if (mContext != null) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT,
                    mContext.getString(R.string.subject_share));
            share.putExtra(Intent.EXTRA_TEXT, mContext.getString(
                    R.string.message_share, mGameResult, mFileUrl));
            try {
                mContext.startActivity(Intent.createChooser(share,
                        mContext.getString(R.string.title_share)));
            } catch (Exception e) {
                if (getView() != null) {
                    getView().setToastMessageText(
                            mContext.getString(R.string.warning_sharing));
                }
                Log.e(TAG, "Unable to launch the chooser activity", e);
            }
        }
    }

    /**
     * Registers playback callbacks, takes the game mode and result from the view, and resolves the
     * two WAV paths. When a flag stored by an earlier isReadyToRate run is set, it also counts one
     * more game.
     */
    public ResultPresenter(@NonNull Context context,
                                 @NonNull ResultView<GameMode> view) {
        super(context, view);
        mHelper = new MediaHelper(context);
        mHelper.setOnPlaybackListener(new MediaHelper.OnPlaybackListener() {
            @Override
            public void onPlaybackCompletion() {
                // Completion stops playback only while something is playing, so a finish that
                // arrives late does not re-run stopPlayback.
                if (mPlaybackState == State.PLAYING_REVERSED ||
                        mPlaybackState == State.PLAYING_RECORDED) {
                    stopPlayback();
                }
            }

            @Override
            public void onPlaybackError(int what, int extra) {
                if (mPlaybackState == State.PLAYING_REVERSED ||
                        mPlaybackState == State.PLAYING_RECORDED) {
                    stopPlayback();
                }
                // ERROR is written after stopPlayback has set STOPPED, so the final state is
                // ERROR; onStart then shows both start buttons, because neither playing state
                // matches.
                mPlaybackState = State.ERROR;
            }
        });
        mGameMode = view.getGameMode();
        mGameResult = view.getGameResult();
        // These are the files that playback reads and that the share and copy steps hand to
        // FileService.
        mRecordedPath = Utils.getInternalFilePath(mContext,
                "recorded.wav", "start");
        mReversedPath = Utils.getInternalFilePath(mContext,
                "reversed.wav", "game");
        if (Utils.isUserParametersChanged(mContext)) {
            Utils.incrementGamesCounter(mContext);
        }
    }

    public static ResultPresenter newInstance(@NonNull Context context,
                                         @NonNull ResultView<GameMode> view) {
        return new ResultPresenter(context, view);
    }

    /**
     * The description text depends on whether the mode is PLAY_ALONE. The back control is made
     * INVISIBLE rather than GONE, so it keeps its layout space.
     */
    @Override
    public void onSetContent() {
        if (getView() != null) {
            getView().setTitleText(mContext.getString(R.string.title_result));
            getView().setDescriptionText(mContext.getString(
                    mGameMode == GameMode.PLAY_ALONE ?
                            R.string.description_result_alone :
                            R.string.description_result,
                    Utils.getResultDescription(mContext, mGameResult)));
            getView().setBackVisibility(View.INVISIBLE);
            getView().setGameResultVisibility(View.VISIBLE);
            getView().setGameResultText(mContext.getString(
                    R.string.subtitle_result, mGameResult));
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        if (savedState != null) {
            mPlaybackState = (State) savedState.getSerializable(
                    KEY_PLAYBACK_STATE);
            mEncodingState = (State) savedState.getSerializable(
                    KEY_ENCODING_STATE);
            mUploadState = (State) savedState.getSerializable(
                    KEY_UPLOAD_STATE);
            // A missing progress key reads as 0.
            mUploadProgress = savedState.getInt(KEY_UPLOAD_PROGRESS);
            // The URL is taken only when it was saved, so an absent key leaves mFileUrl as it is.
            if (savedState.containsKey(KEY_FILE_URL)) {
                mFileUrl = savedState.getString(KEY_FILE_URL);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // A playing state is saved as STOPPED because onStop halts playback, so a restored
            // screen shows start buttons rather than stop buttons for sound that is not running.
            if (mPlaybackState != State.PLAYING_REVERSED &&
                    mPlaybackState != State.PLAYING_RECORDED) {
                outState.putSerializable(KEY_PLAYBACK_STATE,
                        mPlaybackState);
            } else {
                outState.putSerializable(KEY_PLAYBACK_STATE, State.STOPPED);
            }
            outState.putSerializable(KEY_ENCODING_STATE, mEncodingState);
            outState.putSerializable(KEY_UPLOAD_STATE, mUploadState);
            outState.putInt(KEY_UPLOAD_PROGRESS, mUploadProgress);
            // The URL is written only when non-null, which matches the containsKey check on
            // restore.
            if (mFileUrl != null) {
                outState.putString(KEY_FILE_URL, mFileUrl);
            }
        }
    }

    /**
     * Redraws the screen from the stored states. Example: in PLAYING_REVERSED, the reversed stop
     * button and the recorded start button are visible. An upload in progress or in error brings
     * the dialog back, since onStop hid it.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getView() != null) {
            getView().setStartPlaybackReversedVisibility(
                    mPlaybackState == State.PLAYING_REVERSED ?
                            View.INVISIBLE : View.VISIBLE);
            getView().setStopPlaybackReversedVisibility(
                    mPlaybackState == State.PLAYING_REVERSED ?
                            View.VISIBLE : View.INVISIBLE);
            getView().setStartPlaybackRecordedVisibility(
                    mPlaybackState == State.PLAYING_RECORDED ?
                            View.INVISIBLE : View.VISIBLE);
            getView().setStopPlaybackRecordedVisibility(
                    mPlaybackState == State.PLAYING_RECORDED ?
                            View.VISIBLE : View.INVISIBLE);
            if (mUploadState == State.UPLOADING) {
                getView().setUploadDialogVisible(true);
                getView().setDialogMessageText(mContext.getString(
                        R.string.label_upload_progress, mUploadProgress));
            } else if (mUploadState == State.ERROR) {
                getView().setUploadDialogVisible(true);
                getView().setDialogMessageText(mContext.getString(
                        R.string.label_connection_error));
            }
        }
        // The service is started first so the zero-flag binding in onBindService finds it running.
        if (!mServiceBound) {
            if (mContext != null) {
                mContext.startService(new Intent(mContext, NetworkService.class));
            }
            onBindService();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mPlaybackState == State.PLAYING_REVERSED ||
                mPlaybackState == State.PLAYING_RECORDED) {
            stopPlayback();
        }
        // The dialog is hidden but the upload state is kept, so onStart can show it again.
        if ((mUploadState == State.UPLOADING || mUploadState == State.ERROR) &&
                getView() != null) {
            getView().setUploadDialogVisible(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mServiceBound) {
            onUnbindService();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (getView() != null) {
            getView().onExitAnimation();
        }
    }

    /**
     * Any recorded playback is stopped first, so only one file plays at a time. The screen is kept
     * on until stopPlayback clears that.
     */
    public void startPlaybackReversed() {
        if (mPlaybackState == State.PLAYING_RECORDED) {
            stopPlayback();
        }
        if (getView() != null) {
            getView().setStartPlaybackReversedVisibility(View.INVISIBLE);
            getView().setStopPlaybackReversedVisibility(View.VISIBLE);
            getView().setKeepScreenEnabled(true);
        }
        mHelper.startPlayback(mReversedPath);
        mPlaybackState = State.PLAYING_REVERSED;
    }

    /**
     * Mirrors startPlaybackReversed for the recorded file, stopping reversed playback first.
     */
    public void startPlaybackRecorded() {
        if (mPlaybackState == State.PLAYING_REVERSED) {
            stopPlayback();
        }
        if (getView() != null) {
            getView().setStartPlaybackRecordedVisibility(View.INVISIBLE);
            getView().setStopPlaybackRecordedVisibility(View.VISIBLE);
            getView().setKeepScreenEnabled(true);
        }
        mHelper.startPlayback(mRecordedPath);
        mPlaybackState = State.PLAYING_RECORDED;
    }

    /**
     * Resets all four buttons whichever file was playing, then marks STOPPED. Each stop also
     * checks isReadyToRate, which can show the rating prompt or request GET_ACCOUNTS.
     */
    public void stopPlayback() {
        if (getView() != null) {
            getView().setStopPlaybackReversedVisibility(View.INVISIBLE);
            getView().setStartPlaybackReversedVisibility(View.VISIBLE);
            getView().setStopPlaybackRecordedVisibility(View.INVISIBLE);
            getView().setStartPlaybackRecordedVisibility(View.VISIBLE);
            getView().setKeepScreenEnabled(false);
        }
        mHelper.stopPlayback();
        mPlaybackState = State.STOPPED;
        if (isReadyToRate()) {
            askToRate();
        }
    }

    /**
     * Stops playback, then either requests write permission or moves the share chain forward.
     * After an upload it reuses the stored URL. Otherwise it starts an encode unless one is
     * already running or an upload is under way. Example: with upload ERROR and encoding ENCODED,
     * a new encode starts; a second tap during ENCODING does nothing.
     */
    public void shareResult() {
        if (mPlaybackState == State.PLAYING_REVERSED ||
                mPlaybackState == State.PLAYING_RECORDED) {
            stopPlayback();
        }
        if (getView() != null && !getView().isWritePermissionGranted()) {
            getView().onRequestWritePermission();
        } else {
            if (mUploadState == State.UPLOADED) {
                startChooser();
            } else if (mEncodingState != State.ENCODING &&
                    mUploadState != State.UPLOADING) {
                if (mContext != null) {
                    // FileService gets the reversed file and a timestamp as the output name; its
                    // result is expected back in onReceiveResult.
                    mContext.startService(new Intent(mContext, FileService.class)
                            .setAction("com.rennenix.app.intent.action.ENCODE_FILE")
                            .putExtra("file_path", mReversedPath)
                            .putExtra("file_name",
                                    Utils.getTimestamp()));
                }
                mEncodingState = State.ENCODING;
            }
        }
    }

    /**
     * A GET_ACCOUNTS grant re-checks rating, while a denial is stored as taboo so isReadyToRate
     * stops asking. A write grant re-runs shareResult only while the screen is started, and a
     * denial shows a warning. An empty grantResults array counts as denial, and other request
     * codes are ignored.
     */
    public void onRequestPermissionResult(int requestCode, int[] grantResults) {
        switch (requestCode) {
            case Utils.REQUEST_GET_ACCOUNTS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isReadyToRate()) {
                        askToRate();
                    }
                } else {
                    Utils.setGetAccountsTaboo(mContext, true);
                }
                break;
            case Utils.REQUEST_WRITE_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mIsStarted) {
                        shareResult();
                    }
                } else {
                    if (getView() != null) {
                        getView().setWarningText(
                                mContext.getString(R.string.warning_write_storage));
                    }
                    Log.w(TAG, "Write storage permission denied");
                }
                break;
        }
    }

    /**
     * A result that arrives while no encode is pending is dropped. On success the upload dialog
     * opens at 0 and the upload starts if the service is connected; otherwise the dialog shows the
     * connection error.
     */
    public void onReceiveResult(Intent intent) {
        if (mEncodingState == State.ENCODING) {
            // A missing flag defaults to false and sets encoding to ERROR, which lets a later
            // shareResult start a new encode.
            if (intent.getBooleanExtra("task_completed", false)) {
                String encodedPath = intent.getStringExtra("file_path");
                if (getView() != null) {
                    getView().setUploadDialogVisible(true);
                    getView().setDialogMessageText(mContext.getString(
                            R.string.label_upload_progress, 0));
                }
                if (mService != null) {
                    mService.uploadFile(null, encodedPath, mGameResult);
                    mUploadState = State.UPLOADING;
                } else {
                    // Without the service no upload starts: shown as a connection error, which
                    // a later shareResult treats like READY.
                    if (getView() != null) {
                        getView().setDialogMessageText(mContext.getString(
                                R.string.label_connection_error));
                    }
                    mUploadState = State.ERROR;
                }
                // ENCODED is set whether or not an upload started.
                mEncodingState = State.ENCODED;
            } else {
                mEncodingState = State.ERROR;
            }
        }
    }

    /**
     * Hides the dialog, cancels the upload if the service is connected, and returns the upload
     * state to READY so shareResult can start over. It also serves to dismiss the dialog in the
     * ERROR state.
     */
    public void cancelUpload() {
        if (getView() != null) {
            getView().setUploadDialogVisible(false);
        }
        if (mService != null) {
            mService.cancelUpload(null);
        }
        mUploadState = State.READY;
    }

    /**
     * Any upload in progress is cancelled first. In every mode but PLAY_ALONE, FileService is
     * asked to copy the recorded file under a new timestamped name and given the records content
     * URI. MainActivity is then started with FLAG_ACTIVITY_CLEAR_TOP, which removes the activities
     * above an existing instance of it.
     */
    public void mainMenu() {
        if (mUploadState == State.UPLOADING) {
            cancelUpload();
        }
        if (mContext != null) {
            if (mGameMode != GameMode.PLAY_ALONE) {
                mContext.startService(new Intent(mContext, FileService.class)
                        .setAction("com.rennenix.app.intent.action.COPY_FILE")
                        .putExtra("file_path", new String[] {
                                mRecordedPath, Utils.getInternalFilePath(mContext,
                                Utils.getTimestamp() + ".wav", "result")
                        })
                        .putExtra("content_uri",
                                DataProvider.CONTENT_URI_RECORDS.toString()));
            }
            mContext.startActivity(new Intent(mContext, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }
}
