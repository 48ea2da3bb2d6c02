/*
 * Keeps one shared recorder whose calls go in the order prepare, start, stop, release. prepare
 * opens the microphone and the file, then writes a header for zero bytes. start launches a thread
 * that reads buffers and appends them to the file. stop joins that thread and rewrites the header
 * with the final length. start acts only in READY and stop only in RECORDING, and every failure
 * moves the state to ERROR. The recording thread and the error path hand their events to the main
 * thread through a Handler, where the current listener, if any, receives them.
 */
package com.rennenix.app.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone as 16-bit mono PCM at 44100 Hz into a WAV file with a 44-byte header.
 * Each buffer's level (its peak amplitude), the completion at the maximum recording time and the
 * errors are reported on the main thread.
 */
public class AudioRecorder {

    private static final String TAG = "AudioRecorder";
    /**
     * The header stores this rate in three bytes plus a zero, so the rate must stay below
     * 16777216.
     */
    private static final int SAMPLE_RATE = Utils.ENCODER_SAMPLE_RATE;
    /**
     * Each read returns at most 2048 samples, or 4096 bytes; at 44100 Hz that is about 46 ms of
     * sound per level report.
     */
    private static final int BUFFER_SAMPLES = 2048;
    /**
     * The 44 bytes are 12 for the RIFF chunk, 24 for the fmt chunk and 8 for the data chunk's
     * heading.
     */
    private static final int HEADER_LENGTH = 44;

    public enum State {
        INITIALIZING, READY, RECORDING, STOPPED, ERROR
    }

    public interface OnRecordListener {
        void onRecordCompletion();

        void onRecordError(int errorCode);

        void onRecordLevelChange(int level);
    }

    private static AudioRecorder sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because onError can set it from the recording thread while the main thread reads
     * it.
     */
    private volatile State mState = State.INITIALIZING;
    private volatile OnRecordListener mListener;
    private String mOutputPath;
    private int mMinSoundLevel;
    private int mMaxRecordingTime;
    private AudioRecord mRecord;
    private RandomAccessFile mOutputFile;
    private Thread mThread;
    /**
     * Cleared by stop or onError, which ends the read loop at its next check.
     */
    private volatile boolean mRunning;
    /**
     * Counts the PCM bytes written so far; it serves both the max-time test and the header's two
     * size fields.
     */
    private int mDataLength;

    /**
     * Creates the instance lazily; release clears it, so the next call builds a fresh recorder.
     */
    public static synchronized AudioRecorder getInstance() {
        if (sInstance == null) {
            sInstance = new AudioRecorder();
        }
        return sInstance;
    }

    public void setOutputFile(String path) {
        mOutputPath = path;
    }

    /**
     * Levels below this one are reported as silence (0).
     */
    public void setMinSoundLevel(int level) {
        mMinSoundLevel = level;
    }

    /**
     * Milliseconds of sound after which the recording completes.
     */
    public void setMaxRecordingTime(int time) {
        mMaxRecordingTime = time;
    }

    public void setOnRecordListener(OnRecordListener listener) {
        mListener = listener;
    }

    public State getState() {
        return mState;
    }

    public void prepare() {
        try {
            // The buffer holds at least one read of 16-bit samples, 2048 × 2 = 4096 bytes, or the
            // platform minimum if that is larger.
            int bufferSize = Math.max(BUFFER_SAMPLES * 2, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("Microphone unavailable");
            }
            mOutputFile = new RandomAccessFile(mOutputPath, "rw");
            // Truncating drops any earlier recording at the same path before the empty header is
            // written.
            mOutputFile.setLength(0);
            mDataLength = 0;
            writeHeader();
            mState = State.READY;
        } catch (Exception e) {
            Log.e(TAG, "Unable to prepare recording", e);
            onError(AudioRecord.ERROR);
        }
    }

    public void start() {
        if (mState != State.READY) {
            return;
        }
        // The AudioRecord must already be recording when the thread makes its first read.
        mRecord.startRecording();
        mRunning = true;
        mState = State.RECORDING;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        });
        mThread.start();
    }

    public void stop() {
        if (mState != State.RECORDING) {
            return;
        }
        mRunning = false;
        try {
            // Joining first means no buffer is still being written when the header is rewritten
            // and the file closed.
            mThread.join();
            mRecord.stop();
            writeHeader();
            mOutputFile.close();
            mState = State.STOPPED;
        } catch (Exception e) {
            Log.e(TAG, "Unable to finish recording", e);
            onError(AudioRecord.ERROR);
        }
    }

    public void release() {
        // Finishes an active recording so the file is complete before the microphone is freed; in
        // any other state stop does nothing.
        stop();
        if (mRecord != null) {
            mRecord.release();
            mRecord = null;
        }
        mListener = null;
        // Clears the shared instance only if it is still this object, and takes the same lock as
        // getInstance.
        synchronized (AudioRecorder.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    private void record() {
        short[] samples = new short[BUFFER_SAMPLES];
        byte[] bytes = new byte[BUFFER_SAMPLES * 2];
        // The byte limit for completion, e.g. 10000 ms at 44100 Hz gives 10000 × 44100 / 1000 × 2
        // = 882000. The long cast keeps times such as 60000 ms from overflowing int.
        long maxLength = (long) mMaxRecordingTime * SAMPLE_RATE / 1000 * 2;
        while (mRunning) {
            int count = mRecord.read(samples, 0, samples.length);
            // A negative count is an AudioRecord error code and is passed to the listener
            // unchanged.
            if (count < 0) {
                onError(count);
                return;
            }
            int level = 0;
            for (int i = 0; i < count; i++) {
                // The level is the buffer's largest absolute sample, from 0 to 32768.
                level = Math.max(level, Math.abs(samples[i]));
                // Each sample is split low byte first, the little-endian order that WAV uses.
                bytes[i * 2] = (byte) samples[i];
                bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
            }
            try {
                mOutputFile.write(bytes, 0, count * 2);
            } catch (IOException e) {
                Log.e(TAG, "Unable to write recording", e);
                onError(AudioRecord.ERROR);
                return;
            }
            mDataLength += count * 2;
            // Copied into a final local so the posted runnable reports this buffer's level rather
            // than a later one.
            final int reported = level < mMinSoundLevel ? 0 : level;
            post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) mListener.onRecordLevelChange(reported);
                }
            });
            // A max time of zero means no limit. At the limit the thread ends but the state stays
            // RECORDING, so stop must still be called to finish the file.
            if (mMaxRecordingTime > 0 && mDataLength >= maxLength) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) mListener.onRecordCompletion();
                    }
                });
                return;
            }
        }
    }

    private void onError(final int errorCode) {
        // Ends the read loop; ERROR also makes start and stop return at once.
        mRunning = false;
        mState = State.ERROR;
        post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onRecordError(errorCode);
            }
        });
    }

    private void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    private void writeHeader() throws IOException {
        int byteRate = SAMPLE_RATE * 2;
        byte[] header = {
                'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E',
                'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0,
                (byte) SAMPLE_RATE, (byte) (SAMPLE_RATE >> 8), (byte) (SAMPLE_RATE >> 16), 0,
                (byte) byteRate, (byte) (byteRate >> 8), (byte) (byteRate >> 16), 0,
                2, 0, 16, 0, 'd', 'a', 't', 'a', 0, 0, 0, 0
        };
        // The RIFF size counts everything after its own first 8 bytes, i.e. the data length plus
        // 36; 882000 bytes of data give 882036.
        putInteger(header, 4, mDataLength + HEADER_LENGTH - 8);
        putInteger(header, 40, mDataLength);
        mOutputFile.seek(0);
        mOutputFile.write(header);
        // Leaves the file pointer at the end of the data, so later buffers append after what is
        // already written.
        mOutputFile.seek(HEADER_LENGTH + mDataLength);
    }

    private static void putInteger(byte[] buffer, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            // Writes the value little-endian, with the lowest byte at offset.
            buffer[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
