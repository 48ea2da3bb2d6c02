package com.rennenix.host;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * The device's microphone: AudioRecord reads, in real time, the sound fed to it (from a 16-bit
 * mono WAV file or from samples), and silence once that is used up.
 */
public final class Microphone implements ShadowAudioRecord.AudioRecordSource {

    private static final int SAMPLE_RATE = 44100;
    private final Queue<short[]> mSound = new ArrayDeque<>();
    private short[] mCurrent = new short[0];
    private int mPosition;

    /**
     * A tone whose amplitude swells (or fades) evenly from one value to another.
     */
    public static short[] tone(int frequency, int milliseconds, int fromAmplitude, int toAmplitude) {
        short[] samples = new short[SAMPLE_RATE * milliseconds / 1000];
        for (int i = 0; i < samples.length; i++) {
            double amplitude = fromAmplitude + (toAmplitude - fromAmplitude) * (double) i / samples.length;
            samples[i] = (short) (amplitude * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE));
        }
        return samples;
    }

    public synchronized void feed(short[] samples) {
        mSound.add(samples);
    }

    /**
     * The samples of a 16-bit mono WAV file with a 44-byte header.
     */
    public static short[] samples(Path wav) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
        data.position(44);
        short[] samples = new short[data.remaining() / 2];
        data.asShortBuffer().get(samples);
        return samples;
    }

    /**
     * Whether everything fed has been read.
     */
    public synchronized boolean isHeard() {
        return mSound.isEmpty() && mPosition >= mCurrent.length;
    }

    @Override
    public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
        synchronized (this) {
            for (int i = 0; i < size; i++) {
                if (mPosition >= mCurrent.length && !mSound.isEmpty()) {
                    mCurrent = mSound.remove();
                    mPosition = 0;
                }
                buffer[offset + i] = mPosition < mCurrent.length ? mCurrent[mPosition++] : 0;
            }
        }
        try {
            Thread.sleep(size * 1000L / SAMPLE_RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
