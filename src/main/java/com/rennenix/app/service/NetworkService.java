/*
 * Runs file transfers for bound clients and stops itself once it is neither bound nor busy.
 * Transfers run on new threads that call into NetworkHelper, which reports through wrapper
 * listeners that repost every event to the main thread and, on finishing, pausing or failing,
 * schedule a delayed stop check. An upload gets content keys (stored or requested), trades them
 * with a result code for temporary credentials, uploads with those, and on completion reports the
 * link and hands the client a rewritten link. Listeners should be set before transfers start,
 * since errors raised while no wrapper exists go unreported.
 */
package com.rennenix.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.rennenix.app.api.RestClient;
import com.rennenix.app.model.ContentKeys;
import com.rennenix.app.model.TemporaryCredentials;
import com.rennenix.app.model.response.ReportLinkResponse;
import com.rennenix.app.util.NetworkHelper;
import com.rennenix.app.util.Utils;

public class NetworkService extends Service {
    private static final String TAG = "NetworkService";

    private static final String ORIGINAL_URL = "apoj://apoj_game";
    private static final String DEEP_LINK_URL = "http://game-link.example";

    /**
     * Milliseconds (10 s) between a trigger and the stop check it schedules.
     */
    private static final long CONNECTION_DELAY = 10000L;

    private Context mContext;
    /**
     * Tied to the main looper, so every client callback and every stop check runs on the main
     * thread.
     */
    private Handler mHandler;
    private NetworkHelper mHelper;
    private RestClient mClient;
    /**
     * Each upload thread keeps its own keys, credentials and result, so uploads that overlap
     * report their own links.
     */
    private final ThreadLocal<TemporaryCredentials> mTemporaryCredentials = new ThreadLocal<>();
    private final ThreadLocal<ContentKeys> mContentKeys = new ThreadLocal<>();
    private final ThreadLocal<Integer> mUploadResult = new ThreadLocal<>();

    private NetworkHelper.OnDownloadListener mDownloadListener;
    private NetworkHelper.OnUploadListener mUploadListener;

    /**
     * Written in the bind callbacks and read in the delayed stop check, all of which run on the
     * main thread.
     */
    private boolean mIsBound;

    private final IBinder mBinder = new NetworkBinder();

    /**
     * Hands the service instance to clients in the same process so they can call its public
     * methods directly.
     */
    public class NetworkBinder extends Binder {
        public NetworkService getService() {
            return NetworkService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();
        mHandler = new Handler(getMainLooper());
        mHelper = new NetworkHelper(mContext);
        mClient = new RestClient();

        Log.d(TAG, "NetworkService created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        mIsBound = true;

        Log.d(TAG, "NetworkService bound");

        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        mIsBound = true;

        Log.d(TAG, "NetworkService rebound");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mIsBound = false;

        Log.d(TAG, "NetworkService unbound");

        // Delayed check whether the service can be stopped
        onCheckConnection();

        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "NetworkService destroyed");
    }

    /**
     * Each call posts its own check, so several may be pending, and the condition is tested when a
     * check runs, not when posted. An unbind at 0 s and a finished download at 3 s give checks at
     * 10 s and 13 s; the first one that finds no binding and no active tasks stops the service.
     */
    public void onCheckConnection() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stop the service if no active connection and no running tasks
                if (!mIsBound && mHelper != null && !mHelper.hasActiveTasks()) {
                    Log.d(TAG, "NetworkService stopped");

                    stopSelf();
                }
            }
        }, CONNECTION_DELAY);
    }

    public void downloadFile(final String url, final String path) {
        // Storage state is only logged; the download is attempted regardless.
        if (!Utils.isExternalStorageWritable())
            Log.w(TAG, "External storage isn't writable");

        // Without a network the error goes straight to the wrapper on the calling thread;
        // otherwise each call gets its own thread so the caller never blocks.
        if (Utils.isNetworkConnected(mContext)) {
            Thread downloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mHelper.startDownload(url.substring(url.indexOf(mHelper.getBucket()) + mHelper.getBucket().length() + 1), path);
                    } catch (final Exception error) {
                        // Errors go through the wrapper, so they are posted to the main thread,
                        // logged and followed by a stop check; with no listener set they are
                        // dropped.
                        if (mDownloadListener != null)
                            mDownloadListener.onDownloadError(url, error);
                    }
                }
            });

            downloadThread.start();
        } else if (mDownloadListener != null) {
            mDownloadListener.onDownloadError(url, new Exception("Network unavailable"));
        }
    }

    public void cancelDownload(final String url) {
        // Cancelling runs on its own thread and reports failures through the download error path,
        // keyed by the url as given.
        Thread cancelDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mHelper.cancelDownload(url);
                } catch (final Exception error) {
                    if (mDownloadListener != null)
                        mDownloadListener.onDownloadError(url, error);
                }
            }
        });

        cancelDownloadThread.start();
    }

    /**
     * result is sent both when requesting the link and when reporting it; url only labels this
     * upload in error callbacks, since the destination comes from the temporary credentials.
     */
    public void uploadFile(final String url, final String path, final int result) {
        if (!Utils.isExternalStorageReadable())
            Log.w(TAG, "External storage isn't readable");

        if (Utils.isNetworkConnected(mContext)) {
            Thread uploadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Failures in the key, link or upload steps, including the null-credentials
                    // check, land in the catch and go out through the upload wrapper.
                    try {
                        // Get stored content keys
                        mContentKeys.set(Utils.getContentKeys(mContext));

                        // If no content keys are stored, request new ones
                        if (mContentKeys.get() == null) {
                            // Newly requested keys are saved so later uploads reuse them instead
                            // of asking the server again.
                            mContentKeys.set(mClient.requestContentKeys());

                            // Store new content keys
                            Utils.setContentKeys(mContext, mContentKeys.get());
                        }

                        // Save uploading result type
                        mUploadResult.set(result);

                        // Send content keys and get temporary credentials
                        mTemporaryCredentials.set(mClient.requestLink(mContentKeys.get(), result));

                        // Check for errors
                        if (mTemporaryCredentials.get() == null)
                            throw new Exception("Authorization failed");

                        // The credentials and result stored above are read again in
                        // onUploadCompleted, which the helper calls on this thread, to report
                        // the link.
                        mHelper.startUpload(mTemporaryCredentials.get(), mTemporaryCredentials.get().getUploadPathMp3(), path);
                    } catch (final Exception error) {
                        // Notify the listener about the error
                        if (mUploadListener != null)
                            mUploadListener.onUploadError(url, error);
                    }
                }
            });

            uploadThread.start();
        } else if (mUploadListener != null) {
            mUploadListener.onUploadError(url, new Exception("Network unavailable"));
        }
    }

    public void cancelUpload(final String url) {
        Thread cancelUploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mHelper.cancelUpload(url);
                } catch (final Exception error) {
                    if (mUploadListener != null)
                        mUploadListener.onUploadError(url, error);
                }
            }
        });

        cancelUploadThread.start();
    }

    /**
     * Replaces any earlier wrapper with one around the given listener and registers it with the
     * helper. Every event is reposted to the main thread; completion, error and pause also
     * schedule a stop check, while progress and resume do not.
     */
    public void setOnDownloadListener(final NetworkHelper.OnDownloadListener listener) {
        mDownloadListener = new NetworkHelper.OnDownloadListener() {
            @Override
            public void onDownloadCompleted(final String url) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // listener may be null, which keeps the logging and stop checks but
                        // delivers nothing.
                        if (listener != null)
                            listener.onDownloadCompleted(url);
                    }
                });

                // Logged on the reporting thread, before the posted callback has run on the main
                // thread.
                Log.d(TAG, "File downloaded from " + url);

                // Check service state
                onCheckConnection();
            }

            @Override
            public void onDownloadProgress(final String url, final int progress) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onDownloadProgress(url, progress);
                    }
                });
            }

            @Override
            public void onDownloadError(final String url, final Exception error) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onDownloadError(url, error);
                    }
                });

                Log.e(TAG, "An error occurred while downloading from " + url);
                // The second call logs the error's stack trace.
                Log.e(TAG, "Error description", error);

                // Check service state
                onCheckConnection();
            }

            @Override
            public void onDownloadResumed(final String url) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onDownloadResumed(url);
                    }
                });
            }

            // Whether a pause lets the service stop depends on hasActiveTasks when the check runs.
            @Override
            public void onDownloadPaused(final String url) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onDownloadPaused(url);
                    }
                });

                // Check service state
                onCheckConnection();
            }
        };

        // Set download listener for downloads monitoring
        mHelper.setOnDownloadListener(mDownloadListener);
    }

    /**
     * Wraps the listener like setOnDownloadListener, except completion is not forwarded directly:
     * the link report must succeed first, and only the server's download URL reaches the client.
     */
    public void setOnUploadListener(final NetworkHelper.OnUploadListener listener) {
        mUploadListener = new NetworkHelper.OnUploadListener() {
            @Override
            public void onUploadCompleted(final String url) {
                // The per-thread upload state is read here, on the callback thread, because the
                // new thread below would see empty ThreadLocals; these reads find values only when
                // this callback runs on the thread that ran the upload task.
                final ContentKeys contentKeys = mContentKeys.get();
                final TemporaryCredentials temporaryCredentials = mTemporaryCredentials.get();
                final int uploadResult = mUploadResult.get();
                // The report runs on a fresh thread so the helper's callback returns at once.
                Thread reportLinkThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A null response or any code other than 0 becomes an exception and is
                        // reported as an upload error, which also schedules the stop check.
                        try {
                            // Report uploaded link and get deep link from server
                            final ReportLinkResponse response = mClient.reportLink(contentKeys, temporaryCredentials, uploadResult);

                            // Check response code
                            if (response == null || response.getResponseCode() != 0)
                                throw new Exception("Unable to report link");

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        String deepLinkUrl = response.getDownloadUrl();
                                        // replace swaps every occurrence of the prefix; a URL
                                        // without it is passed on unchanged.
                                        deepLinkUrl = deepLinkUrl.replace(ORIGINAL_URL, DEEP_LINK_URL);

                                        listener.onUploadCompleted(deepLinkUrl);
                                    }
                                }
                            });

                            // The stop check is scheduled here only after a successful report.
                            Log.d(TAG, "File uploaded to " + url);

                            // Check service state
                            onCheckConnection();
                        } catch (final Exception error) {
                            // Notify the listener about the error
                            if (mUploadListener != null)
                                mUploadListener.onUploadError(url, error);
                        }
                    }
                });

                reportLinkThread.start();
            }

            @Override
            public void onUploadProgress(final String url, final int progress) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onUploadProgress(url, progress);
                    }
                });
            }

            // Receives errors from the upload task, from cancelling and from link reporting alike.
            @Override
            public void onUploadError(final String url, final Exception error) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onUploadError(url, error);
                    }
                });

                Log.e(TAG, "An error occurred while uploading to " + url);
                Log.e(TAG, "Error description", error);

                // Check service state
                onCheckConnection();
            }

            @Override
            public void onUploadResumed(final String url) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onUploadResumed(url);
                    }
                });
            }

            // Pausing schedules a stop check like completion does; the check itself decides
            // whether the service stops.
            @Override
            public void onUploadPaused(final String url) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onUploadPaused(url);
                    }
                });

                // Check service state
                onCheckConnection();
            }
        };

        // Set upload listener for uploads monitoring
        mHelper.setOnUploadListener(mUploadListener);
    }
}
