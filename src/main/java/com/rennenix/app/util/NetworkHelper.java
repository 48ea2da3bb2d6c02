/*
 * Runs each transfer synchronously inside startDownload or startUpload, with one map per direction
 * from url to a cancelled flag. A start puts its url with false, and transfer copies in chunks,
 * checking the flag before each write. The start's finally removes the entry, while cancel calls
 * from other threads switch the flag to true. Completion and error reports are skipped once the
 * flag is set, and hasActiveTasks is true while either map has an entry.
 */
package com.rennenix.app.util;

import android.content.Context;

import com.rennenix.app.model.TemporaryCredentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Downloads from and uploads to the file storage over HTTP. A transfer runs on the calling
 * thread, which is never the main one, and reports its progress in percent; a cancelled transfer
 * stops without a report. Callbacks carry the whole url of the file.
 */
public class NetworkHelper {

    /**
     * Settings: the file storage's address, on this machine, and the app's bucket there.
     */
    public static final String STORAGE_URL = "http://localhost:8089/storage/";
    public static final String BUCKET = "apoj-content";

    /**
     * Concurrent maps, because cancels come from threads other than the one copying. They are
     * keyed by url, so two transfers of the same url at once share one flag.
     */
    private final ConcurrentMap<String, Boolean> mDownloads = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Boolean> mUploads = new ConcurrentHashMap<>();
    private OnDownloadListener mDownloadListener;
    private OnUploadListener mUploadListener;

    public NetworkHelper(Context context) {
    }

    public String getBucket() {
        return BUCKET;
    }

    public void startDownload(String key, String path) {
        // A key such as songs/a.mp3 gives STORAGE_URL + "apoj-content/songs/a.mp3"; listeners and
        // cancelDownload receive that same url.
        String url = STORAGE_URL + BUCKET + "/" + key;
        mDownloads.put(url, false);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Storage answered " + connection.getResponseCode());
                }
                boolean done = transfer(connection.getInputStream(), new FileOutputStream(path),
                        connection.getContentLength(), url, mDownloads, true);
                // The flag is read again here, so a cancel that arrives after the last chunk still
                // suppresses completion.
                if (done && !isCancelled(mDownloads, url) && mDownloadListener != null) {
                    mDownloadListener.onDownloadCompleted(url);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Errors of a cancelled download are dropped, so the listener hears nothing.
            if (!isCancelled(mDownloads, url) && mDownloadListener != null) {
                mDownloadListener.onDownloadError(url, e);
            }
        } finally {
            // Removal in finally ends the task on every path, so a later cancel of this url has no
            // effect.
            mDownloads.remove(url);
        }
    }

    public void cancelDownload(String url) {
        // replace changes only an existing entry, so cancelling a url that is not running adds
        // nothing.
        mDownloads.replace(url, true);
    }

    public void startUpload(TemporaryCredentials credentials, String key, String path) {
        String url = STORAGE_URL + credentials.getUploadBucket() + "/" + key;
        mUploads.put(url, false);
        try {
            File file = new File(path);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                // Fixed-length streaming sends the body as it is written instead of buffering it
                // in memory, and it needs the exact size up front.
                connection.setFixedLengthStreamingMode((int) file.length());
                // The credentials from the link reply are sent as the Authorization header.
                connection.setRequestProperty("Authorization", credentials.getCredentials());
                boolean done = transfer(new FileInputStream(file), connection.getOutputStream(),
                        (int) file.length(), url, mUploads, false);
                // The server's status is read only after the whole body has been sent; a cancelled
                // upload skips it.
                if (done && connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Storage answered " + connection.getResponseCode());
                }
                if (done && !isCancelled(mUploads, url) && mUploadListener != null) {
                    mUploadListener.onUploadCompleted(url);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            if (!isCancelled(mUploads, url) && mUploadListener != null) {
                mUploadListener.onUploadError(url, e);
            }
        } finally {
            mUploads.remove(url);
        }
    }

    /**
     * A null url cancels every upload.
     */
    public void cancelUpload(String url) {
        // A ConcurrentHashMap's key set can be iterated while transfers add and remove entries.
        for (String upload : mUploads.keySet()) {
            if (url == null || url.equals(upload)) mUploads.replace(upload, true);
        }
    }

    public boolean hasActiveTasks() {
        return !mDownloads.isEmpty() || !mUploads.isEmpty();
    }

    public void setOnDownloadListener(OnDownloadListener listener) {
        mDownloadListener = listener;
    }

    public void setOnUploadListener(OnUploadListener listener) {
        mUploadListener = listener;
    }

    /**
     * Copies until the end or a cancel; returns false when cancelled.
     */
    private boolean transfer(InputStream input, OutputStream output, int length, String url,
                             Map<String, Boolean> tasks, boolean download) throws IOException {
        try {
            byte[] buffer = new byte[Utils.DEFAULT_BUFFER_SIZE];
            int count, total = 0, progress = -1;
            while ((count = input.read(buffer)) > 0) {
                if (isCancelled(tasks, url)) {
                    return false;
                }
                output.write(buffer, 0, count);
                total += count;
                // Long arithmetic keeps 100 × total from overflowing, e.g. 50000 of 200000 bytes
                // gives 25. An unknown length, reported as -1, stays at 0 percent.
                int percent = length > 0 ? (int) (100L * total / length) : 0;
                // Reports only when the whole percent changes, so a large file gives one report
                // per percent rather than one per chunk.
                if (percent != progress) {
                    progress = percent;
                    if (download && mDownloadListener != null) {
                        mDownloadListener.onDownloadProgress(url, percent);
                    } else if (!download && mUploadListener != null) {
                        mUploadListener.onUploadProgress(url, percent);
                    }
                }
            }
            return true;
        } finally {
            // Both streams are closed on every path, including cancel and failure.
            input.close();
            output.close();
        }
    }

    private static boolean isCancelled(Map<String, Boolean> tasks, String url) {
        // A missing entry counts as not cancelled.
        return Boolean.TRUE.equals(tasks.get(url));
    }

    public interface OnDownloadListener {
        void onDownloadCompleted(String url);

        void onDownloadProgress(String url, int progress);

        void onDownloadError(String url, Exception error);

        void onDownloadResumed(String url);

        void onDownloadPaused(String url);
    }

    public interface OnUploadListener {
        void onUploadCompleted(String url);

        void onUploadProgress(String url, int progress);

        void onUploadError(String url, Exception error);

        void onUploadResumed(String url);

        void onUploadPaused(String url);
    }
}
