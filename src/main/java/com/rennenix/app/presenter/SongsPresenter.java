/*
 * Runs a track list screen. Clicking a track has FileService copy it and then reverse it, after
 * which the reversed file is either played in place or handed to PlaybackActivity. The presenter
 * also binds to NetworkService to download tracks and bought content, sending progress to the
 * view. It queries purchases through PurchaseHelper to choose the single purchase offered in the
 * header. Three separate State fields track preparation, playback and download, and the lifecycle
 * methods save and restore them together with the paths and URL. FileService results come back
 * through onReceiveResult, which moves the copy-then-reverse chain forward.
 */
package com.rennenix.app.presenter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.rennenix.app.R;
import com.rennenix.app.activity.PlaybackActivity;
import com.rennenix.app.activity.PurchaseActivity;
import com.rennenix.app.model.AudioTrack;
import com.rennenix.app.model.ContentPurchase;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.provider.DataProvider;
import com.rennenix.app.service.FileService;
import com.rennenix.app.service.NetworkService;
import com.rennenix.app.util.MediaHelper;
import com.rennenix.app.util.NetworkHelper;
import com.rennenix.app.util.PurchaseHelper;
import com.rennenix.app.util.Utils;
import com.rennenix.app.view.SongsView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ServicePresenter so that binding to NetworkService follows the activity lifecycle
 * through onBindService and onUnbindService.
 */
public class SongsPresenter extends ActivityPresenter<SongsView<AudioTrack>> implements ServicePresenter {
    public static final String TAG = "SongsPresenter";
    
    /**
     * Values are grouped by the field that uses them: the first four by mPlaybackState, the
     * download group by mDownloadState, and the copy and reverse groups by mPrepareState. READY is
     * the starting value of all three fields.
     */
    public enum State {
        READY, PLAYING, STOPPED, ERROR_PLAYBACK,
        DOWNLOADING, DOWNLOADED, DOWNLOAD_CANCELLED, ERROR_DOWNLOAD,
        COPYING, COPIED, ERROR_COPY,
        REVERSING, REVERSED, ERROR_REVERSE
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState, so renaming one means
     * changing both methods.
     */
    private static final String KEY_PREPARE_STATE = "prepare_state";
    private static final String KEY_PLAYBACK_STATE = "playback_state";
    private static final String KEY_DOWNLOAD_STATE = "download_state";
    private static final String KEY_DOWNLOAD_URL = "download_url";
    private static final String KEY_DOWNLOAD_PATH = "download_path";
    private static final String KEY_DOWNLOAD_PROGRESS = "download_progress";
    private static final String KEY_FILE_PATH = "file_path";
    private static final String KEY_PURCHASES_VALID = "purchases_valid";
    private static final String KEY_SELECTED_TRACK = "selected_track";
    private static final String KEY_PURCHASED_CONTENT = "purchased_content";

    /**
     * Progress of the copy-then-reverse chain. While it is COPYING or REVERSING, item and header
     * clicks do not start new work.
     */
    private State mPrepareState = State.READY;
    private State mPlaybackState = State.READY;
    private State mDownloadState = State.READY;

    /**
     * Track whose copy was last started. itemClicked compares against it to decide whether the
     * reversed file belongs to the clicked track.
     */
    private AudioTrack mSelectedTrack;
    private MediaHelper mMediaHelper;
    private PurchaseHelper mPurchaseHelper;
    /**
     * URLs of bought content being downloaded because its file was missing. onDownloadCompleted
     * removes an entry once it has passed the file to FileService.
     */
    private ArrayList<String> mPurchasedContent;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every caller checks it
     * before use.
     */
    private NetworkService mService;

    /**
     * Id of the purchase offered in the header, or null; the header is enabled exactly when it is
     * non-null.
     */
    private String mPurchaseId;
    private String mFilePath;
    private String mDownloadUrl;
    private String mDownloadPath;
    /**
     * Last progress reported for mDownloadUrl, applied again in onSetContent while DOWNLOADING and
     * reset to 0 on completion.
     */
    private int mDownloadProgress;
    /**
     * Set by playClicked so that a finished reverse plays in place instead of opening
     * PlaybackActivity; cleared once used.
     */
    private boolean mProcessingToPlay;
    /**
     * True once a purchase query result has been applied; onSetupFinished queries only while it is
     * false, and onActivityResult clears it.
     */
    private boolean mPurchasesValid;
    /**
     * Records that bindService was requested, even when mContext was null, so onStart and
     * onDestroy don't bind or unbind twice.
     */
    private boolean mServiceBound;

    private ServiceConnection mConnection = new ServiceConnection() {
        /** {@inheritDoc} */
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast assumes the binder comes from NetworkService.
            NetworkService.NetworkBinder nb = (NetworkService.NetworkBinder) binder;
            mService = nb.getService();
            // Each callback is matched by URI: the one equal to mDownloadUrl is the user's
            // download, and others found in mPurchasedContent are bought content.
            mService.setOnDownloadListener(new NetworkHelper.OnDownloadListener() {
                @Override
                public void onDownloadCompleted(String uri) {
                    // The user's download finished: the view's download mark is cleared, then
                    // FileService is asked to save the file at mDownloadPath and record it under
                    // the songs content URI.
                    if (mDownloadUrl != null && mDownloadUrl.equals(uri)) {
                        if (getView() != null) {
                            getView().setDownloadUrl(null);
                            getView().onDataChanged();
                        }
                        if (mContext != null)
                            mContext.startService(new Intent(mContext, FileService.class)
                                    .setAction("com.rennenix.app.intent.action.SAVE_FILE")
                                    .putExtra("file_url", new String[]{uri})
                                    .putExtra("file_path", new String[]{mDownloadPath})
                                    .putExtra("content_uri", DataProvider.CONTENT_URI_SONGS.toString()));
                        mDownloadProgress = 0;
                        mDownloadState = State.DOWNLOADED;
                    } else if (mPurchasedContent != null && mPurchasedContent.contains(uri)) {
                        if (mContext != null)
                            mContext.startService(new Intent(mContext, FileService.class)
                                    .setAction("com.rennenix.app.intent.action.ADD_FILES")
                                    .putExtra("purchase_id", PurchaseHelper.
                                            getPurchaseId(uri))
                                    .putExtra("file_path", new String[]{getDownloadPath(
                                            uri, PurchaseHelper.getDirectory(new ContentPurchase(
                                                    null, uri)))}));
                        // Dropping the URL means a later completion for the same URI matches
                        // neither branch and is ignored.
                        mPurchasedContent.remove(uri);
                    }
                }

                @Override
                public void onDownloadProgress(String uri, int progress) {
                    // Progress for any other URI is discarded; only the user's download updates
                    // the view and mDownloadProgress.
                    if (mDownloadUrl != null && mDownloadUrl.equals(uri)) {
                        if (getView() != null) {
                            getView().setDownloadProgress(progress);
                            getView().onDataChanged();
                        }
                        mDownloadProgress = progress;
                    }
                }

                @Override
                public void onDownloadError(String uri, Exception ex) {
                    // Only the view's mark is cleared here; mDownloadUrl and mDownloadPath keep
                    // their values.
                    if (mDownloadUrl != null && mDownloadUrl.equals(uri)) {
                        if (getView() != null) {
                            getView().setDownloadUrl(null);
                            getView().onDataChanged();
                        }
                        mDownloadState = State.ERROR_DOWNLOAD;
                    }
                }

                @Override
                public void onDownloadResumed(String uri) {}

                @Override
                public void onDownloadPaused(String uri) {}
            });
            Log.d(TAG, mService.getClass().getSimpleName() + " connected to SongsPresenter");
        }

        /** {@inheritDoc} */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, mService.getClass().getSimpleName() + " disconnected from SongsPresenter");
            mService = null;
        }
    };

    public static SongsPresenter newInstance(@NonNull Context context, @NonNull SongsView<AudioTrack> view) {
        return new SongsPresenter(context, view);
    }

    public SongsPresenter(@NonNull Context context, @NonNull SongsView<AudioTrack> view) {
        super(context, view);

        // On both completion and error, playback is stopped only if it was PLAYING, which clears
        // the view's playback mark and keep-screen flag.
        mMediaHelper = new MediaHelper(context);
        mMediaHelper.setOnPlaybackListener(new MediaHelper.OnPlaybackListener() {
            @Override
            public void onPlaybackCompletion() {
                if (mPlaybackState == State.PLAYING)
                    stopPlayback();
            }

            @Override
            public void onPlaybackError(int what, int extra) {
                if (mPlaybackState == State.PLAYING)
                    stopPlayback();
                // Assigned after stopPlayback, which would otherwise leave the state as STOPPED.
                mPlaybackState = State.ERROR_PLAYBACK;
            }
        });

        // onSetup in onCreate leads to onSetupFinished, which queries inventory unless a valid
        // result was restored from saved state.
        mPurchaseHelper = new PurchaseHelper(context);
        mPurchaseHelper.setOnPurchaseListener(new PurchaseHelper.OnPurchaseListener() {
            @Override
            public void onSetupFinished() {
                if (!mPurchasesValid) mPurchaseHelper.queryInventory();
            }

            @Override
            public void onSetupError() {
                // A setup failure clears both the in-memory and the stored purchase id, so the
                // header is disabled on the next onSetContent.
                mPurchaseId = null;
                Utils.setAvailablePurchase(mContext, null);
            }

            @Override
            public void onPurchaseSuccessful(ContentPurchase purchase) {}

            @Override
            public void onPurchaseFailed(ContentPurchase purchase) {}

            /**
             * Already bought content whose file is missing is queued
             * for download. The first content that is not bought yet
             * becomes the available purchase and its leftover file is
             * deleted. The header is enabled only while a purchase is
             * available.
             */
            @Override
            public void onQueryPurchases(List<ContentPurchase> purchases) {
                if (purchases != null) {
                    // The list is rebuilt from each fresh result.
                    mPurchasedContent.clear();
                    String purchaseId;
                    String purchaseUrl;
                    // The loop stops at the first purchase not yet bought. Example: for [A bought
                    // with file, B bought but missing, C not bought, D not bought], B is queued
                    // for download, C becomes mPurchaseId, and D is never examined.
                    for (ContentPurchase p : purchases) {
                        purchaseId = p.getId();
                        purchaseUrl = p.getContent();
                        final String path = getDownloadPath(
                                purchaseUrl, PurchaseHelper.getDirectory(p));

                        if (p.isPurchased()) {
                            if (!Utils.isFileAvailable(path)) {
                                mPurchasedContent.add(purchaseUrl);
                                if (mService != null)
                                    mService.downloadFile(purchaseUrl, path);
                            }
                            // If every purchase is bought, mPurchaseId ends null and the header is
                            // disabled.
                            mPurchaseId = null;
                        } else {
                            // Removes any leftover file for content that is not bought, together
                            // with its records whose purchase column equals the id.
                            if (Utils.isFileAvailable(path) && mContext != null)
                                mContext.startService(new Intent(mContext, FileService.class)
                                        .setAction("com.rennenix.app.intent.action.DELETE_FILE")
                                        .putExtra("file_path", new String[]{path})
                                        .putExtra("delete_records", "purchase = '" + purchaseId + "'")
                                        .putExtra("content_uri", DataProvider.CONTENT_URI_SONGS.toString()));
                            mPurchaseId = purchaseId;
                            break;
                        }
                    }

                    // The stored purchase is written only when it differs from the new value.
                    if (mContext != null && !TextUtils.equals(mPurchaseId,
                            Utils.getAvailablePurchase(mContext)))
                        Utils.setAvailablePurchase(mContext, mPurchaseId);

                    if (getView() != null) {
                        getView().setHeaderEnabled(mPurchaseId != null);
                        getView().onDataChanged();
                    }

                    // A null list leaves the flag false, so a later setup finish queries again.
                    mPurchasesValid = true;
                }
            }
        });

        // onQueryPurchases relies on this list being non-null; onRestoreInstanceState may replace
        // it with the saved one.
        mPurchasedContent = new ArrayList<>();
        // Starting from the stored purchase lets the header state be set before the first query
        // returns.
        mPurchaseId = Utils.getAvailablePurchase(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts billing setup; the outcome arrives through the listener set in the constructor.
        mPurchaseHelper.onSetup();
    }

    @Override
    public void onSetContent() {
        if (getView() != null) {
            getView().setTitleText(mContext.getString(R.string.title_new_game_alone));
            getView().setDescriptionText(mContext.getString(R.string.description_new_game_alone));
            getView().setHeaderEnabled(mPurchaseId != null);
            getView().setHeaderText(mContext.getString(R.string.title_purchase));
            // Restores the row's download mark and progress when a download was still running, for
            // example after recreation.
            if (mDownloadState == State.DOWNLOADING) {
                getView().setDownloadUrl(mDownloadUrl);
                getView().setDownloadProgress(mDownloadProgress);
            }
            getView().onDataChanged();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        // States restored here are never PLAYING, because onSaveInstanceState saves that state as
        // STOPPED.
        if (inState != null) {
            mPrepareState = (State) inState.getSerializable(KEY_PREPARE_STATE);
            mPlaybackState = (State) inState.getSerializable(KEY_PLAYBACK_STATE);
            mDownloadState = (State) inState.getSerializable(KEY_DOWNLOAD_STATE);
            mFilePath = inState.getString(KEY_FILE_PATH);
            mPurchasesValid = inState.getBoolean(KEY_PURCHASES_VALID);
            mDownloadUrl = inState.getString(KEY_DOWNLOAD_URL);
            mDownloadPath = inState.getString(KEY_DOWNLOAD_PATH);
            mDownloadProgress = inState.getInt(KEY_DOWNLOAD_PROGRESS);
            if (inState.containsKey(KEY_SELECTED_TRACK))
                mSelectedTrack = inState.getParcelable(KEY_SELECTED_TRACK);
            if (inState.containsKey(KEY_PURCHASED_CONTENT))
                mPurchasedContent = inState.getStringArrayList(KEY_PURCHASED_CONTENT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putSerializable(KEY_PREPARE_STATE, mPrepareState);
            // A playing state is saved as STOPPED, so a restored presenter never believes playback
            // is running, and onStart then clears the leftover playback mark.
            outState.putSerializable(KEY_PLAYBACK_STATE, mPlaybackState == State.PLAYING ?
                    State.STOPPED : mPlaybackState);
            outState.putSerializable(KEY_DOWNLOAD_STATE, mDownloadState);
            outState.putString(KEY_FILE_PATH, mFilePath);
            outState.putBoolean(KEY_PURCHASES_VALID, mPurchasesValid);
            outState.putString(KEY_DOWNLOAD_URL, mDownloadUrl);
            outState.putString(KEY_DOWNLOAD_PATH, mDownloadPath);
            outState.putInt(KEY_DOWNLOAD_PROGRESS, mDownloadProgress);
            if (mSelectedTrack != null)
                outState.putParcelable(KEY_SELECTED_TRACK, mSelectedTrack);
            if (mPurchasedContent != null)
                outState.putStringArrayList(KEY_PURCHASED_CONTENT, mPurchasedContent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        /*
         * Clears the playback mark left in the listing
         * once playback has been used before.
         */
        if (mPlaybackState != State.READY && getView() != null) {
            getView().setPlaybackFile(null);
            getView().onDataChanged();
        }

        // With flag 0, bindService does not create the service, so startService runs first to make
        // sure the binding can connect.
        if (!mServiceBound) {
            if (mContext != null)
                mContext.startService(new Intent(mContext, NetworkService.class));
            onBindService();
        }
    }

    @Override
    public void onBindService() {
        if (mContext != null)
            mContext.bindService(new Intent(mContext, NetworkService.class), mConnection, 0);
        mServiceBound = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping here keeps audio from going on after the screen leaves the foreground.
        if (mPlaybackState == State.PLAYING)
            stopPlayback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while bound, because unbindService on a connection that is not bound throws
        // IllegalArgumentException.
        mPurchaseHelper.onDispose();
        if (mServiceBound) onUnbindService();
    }

    @Override
    public void onUnbindService() {
        if (mContext != null)
            mContext.unbindService(mConnection);
        mServiceBound = false;
    }

    public void startPlayback(String path) {
        if (mPlaybackState == State.PLAYING)
            stopPlayback();

        if (getView() != null) {
            // Requires mSelectedTrack to be non-null whenever a view exists. The view marks the
            // track's original file, not the path being played.
            getView().setPlaybackFile(mSelectedTrack.getFile());
            getView().setKeepScreenEnabled(true);
            getView().onDataChanged();
        }
        mMediaHelper.startPlayback(path);
        mPlaybackState = State.PLAYING;
    }

    public void stopPlayback() {
        if (getView() != null) {
            getView().setPlaybackFile(null);
            getView().setKeepScreenEnabled(false);
            getView().onDataChanged();
        }
        mMediaHelper.stopPlayback();
        mPlaybackState = State.STOPPED;
    }

    /**
     * Downloads the track into the directory of the given
     * purchase, or into the built-in directory when no
     * purchase is given.
     */
    public void startDownload(String url, String purchaseId) {
        // Only one download runs at a time: a running one is cancelled and its partial file
        // deleted before the new one starts.
        if (mDownloadState == State.DOWNLOADING)
            cancelDownload();

        if (getView() != null) {
            getView().setDownloadUrl(url);
            getView().setDownloadProgress(0);
            getView().onDataChanged();
        }

        mDownloadUrl = url;
        // For example, a null purchaseId gives getDownloadPath(url, "built_in").
        String directory = purchaseId != null ?
                PurchaseHelper.getDirectory(new ContentPurchase(purchaseId, null)) : "built_in";
        mDownloadPath = getDownloadPath(url, directory);
        if (mService != null)
            mService.downloadFile(mDownloadUrl, mDownloadPath);
        mDownloadState = State.DOWNLOADING;
    }

    public void cancelDownload() {
        if (getView() != null) {
            getView().setDownloadUrl(null);
            getView().onDataChanged();
        }
        // The partial file at mDownloadPath is deleted; mDownloadPath itself keeps its value.
        if (mService != null)
            mService.cancelDownload(mDownloadUrl);
        if (mContext != null)
            mContext.startService(new Intent(mContext, FileService.class)
                    .setAction("com.rennenix.app.intent.action.DELETE_FILE")
                    .putExtra("file_path", new String[]{mDownloadPath}));
        mDownloadUrl = null;
        mDownloadState = State.DOWNLOAD_CANCELLED;
    }

    /**
     * If the clicked track is the selected one and is
     * already reversed, plays it or starts the playback
     * activity. Otherwise, unless a copy or reverse is
     * running, copies the track to prepare its reversing.
     */
    public void itemClicked(AudioTrack track) {
        // Example: after the selected track is REVERSED, tapping it again opens PlaybackActivity;
        // tapping another track starts a new copy; while COPYING or REVERSING, a tap only stops
        // playback and cancels a download.
        if (mPlaybackState == State.PLAYING)
            stopPlayback();

        if (mDownloadState == State.DOWNLOADING)
            cancelDownload();

        if (mPrepareState == State.REVERSED && mSelectedTrack != null
                && track.equals(mSelectedTrack)) {
            if (mProcessingToPlay) {
                startPlayback(mFilePath);
                mProcessingToPlay = false;
            } else startPlaybackActivity();
        } else if (mPrepareState != State.COPYING && mPrepareState != State.REVERSING) {
            // The destination is the single path from getCopyPath, which reverseTrack later passes
            // as its source.
            if (mContext != null)
                mContext.startService(new Intent(mContext, FileService.class)
                        .setAction("com.rennenix.app.intent.action.COPY_FILE")
                        .putExtra("file_path", new String[]{track.getFile(), getCopyPath()}));
            mSelectedTrack = track;
            // COPYING lets onReceiveResult accept the COPY_FILE result for this track.
            mPrepareState = State.COPYING;
        }
    }

    public void playClicked(@NonNull AudioTrack track) {
        // The flag is set before itemClicked, so a track that is already reversed plays at once
        // and any other plays when reversing ends.
        mProcessingToPlay = true;
        itemClicked(track);
    }

    /**
     * Opens PurchaseActivity using currently available purchase.
     */
    public void headerClicked(int headerPosition) {
        if (mPlaybackState == State.PLAYING) stopPlayback();
        if (mDownloadState == State.DOWNLOADING) cancelDownload();
        if (mPrepareState != State.COPYING && mPrepareState != State.REVERSING
                && mPurchaseId != null) {
            if (mContext != null)
                ((Activity) mContext).startActivityForResult(new Intent(mContext, PurchaseActivity.class)
                        .putExtra("content_purchase",
                                new ContentPurchase(mPurchaseId, PurchaseHelper
                                        .getPurchaseContent(mPurchaseId))),
                        Utils.REQUEST_PURCHASE_CONTENT);
            // Unbinds while PurchaseActivity is in front; because mServiceBound becomes false,
            // onStart binds again on return.
            if (mServiceBound) onUnbindService();
        }
    }

    public void onActivityResult(int resultCode, Intent data) {
        // Purchases may have changed, so inventory is queried again and the cached result is
        // marked invalid.
        mPurchaseHelper.queryInventory();
        mPurchasesValid = false;
    }

    /**
     * Handles success and failure of FileService
     * tasks. If copying was successful, starts
     * its reversing, otherwise marks copying as failed.
     * If reversing was successful and the presenter is
     * started, plays the file or starts the playback
     * activity. Otherwise marks reversing as failed.
     */
    public void onReceiveResult(Intent intent) {
        // Each result is ignored unless mPrepareState matches the expected step, so a result
        // arriving in any other state changes nothing.
        switch (intent.getAction()) {
            case "com.rennenix.app.intent.action.COPY_FILE":
                if (mPrepareState == State.COPYING) {
                    boolean completed = intent.getBooleanExtra(
                            "task_completed", false);
                    if (completed) {
                        // COPIED is set before reverseTrack because that method refuses to start
                        // while COPYING.
                        mPrepareState = State.COPIED;
                        reverseTrack();
                    } else mPrepareState = State.ERROR_COPY;
                }
                break;

            case "com.rennenix.app.intent.action.REVERSE_FILE":
                if (mPrepareState == State.REVERSING) {
                    boolean completed = intent.getBooleanExtra(
                            "task_completed", false);
                    if (completed) {
                        mFilePath = intent.getStringExtra("file_path");
                        // When not started, only the path is kept and the state marked REVERSED;
                        // the next tap on the same track then plays it or opens PlaybackActivity.
                        if (mIsStarted) {
                            if (mProcessingToPlay) {
                                startPlayback(mFilePath);
                                mProcessingToPlay = false;
                            } else startPlaybackActivity();
                        }
                        mPrepareState = State.REVERSED;
                    } else mPrepareState = State.ERROR_REVERSE;
                }
                break;
        }
    }

    private String getCopyPath() {
        // The copy always goes to recorded.wav in the "start" directory, the same directory
        // reverseTrack gives FileService.
        return Utils.getInternalFilePath(mContext, "recorded.wav", "start");
    }

    /**
     * The file name comes from the URL and sits under "downloads", or under
     * Utils.getPath("downloads", category) when a category is given; startDownload passes
     * "built_in" when there is no purchase.
     */
    private String getDownloadPath(String url, String category) {
        String directory = "downloads";
        if (category != null)
            directory = Utils.getPath(directory, category);
        return Utils.getInternalFilePath(mContext, Utils.getFileName(url, true), directory);
    }

    private void reverseTrack() {
        // Guards against starting a second reverse during a copy or reverse; onReceiveResult sets
        // COPIED first so this call goes ahead.
        if (mPrepareState != State.REVERSING && mPrepareState != State.COPYING) {
            if (mContext != null)
                mContext.startService(new Intent(mContext, FileService.class)
                        .setAction("com.rennenix.app.intent.action.REVERSE_FILE")
                        .putExtra("file_path", getCopyPath())
                        .putExtra("file_directory", "start"));
            mPrepareState = State.REVERSING;
        }
    }

    /**
     * Passes the reversed file and GameMode.PLAY_ALONE, then unbinds because the screen is leaving
     * the foreground.
     */
    private void startPlaybackActivity() {
        if (mContext != null)
            mContext.startActivity(new Intent(mContext, PlaybackActivity.class)
                    .putExtra("game_mode", GameMode.PLAY_ALONE)
                    .putExtra("file_path", mFilePath));
        
        if (getView() != null)
            getView().onEnterAnimation();

        if (mServiceBound)
            onUnbindService();
    }
}
