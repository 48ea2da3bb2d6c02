/*
 * Reads a PCM WAV input through a RandomAccessFile and writes transformed audio data to an
 * optional output file that gets a fixed 44-byte header. The constructor calls initHeader, which
 * must run first: it finds the "fmt " and "data" tags in the first 8192 bytes, takes the channel
 * count, sample rate and bit depth from there, and builds the output header in mHeader. Frame size
 * and block size are then derived from that header. reverseFrames and copyFrames need an output
 * file and finish the output header through setOutputFileLength. getFrameOffsets and getMeanLevels
 * only scan the input data. Every reading method seeks before it reads, so they can be called in
 * any order.
 */
package com.rennenix.app.util;

import android.support.annotation.NonNull;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FrameBuffer {

    private static final String TAG = "FrameBuffer";
    private static final int BUFFER_SIZE = 8192;
    /**
     * Length of the header that setHeader builds; output audio data always starts at this offset.
     */
    private static final int HEADER_LENGTH = 44;

    private RandomAccessFile mInputFile;
    private RandomAccessFile mOutputFile;
    /**
     * Output header; the channel, bit-depth and rate getters read it, so they show what initHeader
     * parsed unless setHeader is called again.
     */
    private byte[] mHeader;
    private int mBufferSize;
    private int mInFileLength;
    /**
     * Bytes before the input's audio data: the input file length minus the declared data chunk
     * size.
     */
    private int mInHeaderLength;
    private int mOutFileLength;
    private int mFrameSize;
    private int mInFrameCount;
    private int mOutFrameCount;

    public FrameBuffer(@NonNull RandomAccessFile inputFile) throws IOException {
        mInputFile = inputFile;
        mInFileLength = (int)inputFile.length();
        // The buffer is capped at the file length. initHeader throws on files shorter than 44
        // bytes, so a constructed instance has a buffer of 44..8192 bytes before it is trimmed to
        // whole frames below.
        mBufferSize = mInFileLength <= BUFFER_SIZE ? mInFileLength : BUFFER_SIZE;
        Log.d(TAG, "Buffer size set to " + mBufferSize);
        initHeader();
        // For example, stereo 16-bit gives 2 * 16 / 8 = 4 bytes per frame, and mono 8-bit gives 1.
        mFrameSize = getNumberOfChannels() * getBitsPerSample() / 8;
        Log.d(TAG, String.format("channels %d;, BitsPerSample %d; mFrameSize %d", getNumberOfChannels(), getBitsPerSample(), mFrameSize));
        if (mFrameSize <= 0) {
            Log.w(TAG, String.format("mFrameSize %d", mFrameSize));
        }
        // Clamped to 1 so the modulo and division below never divide by zero.
        mFrameSize = Math.max(mFrameSize, 1);
        // Whole frames per buffer, so no block of reverseFrames splits a frame.
        mBufferSize = Math.max(mBufferSize - mBufferSize % mFrameSize, mFrameSize);
        // For example, a 20044-byte file with a 44-byte header and 4-byte frames gives 20000 / 4 =
        // 5000 frames.
        mInFrameCount = (mInFileLength - mInHeaderLength) / mFrameSize;
        Log.d(TAG, "Frame size set to " + mFrameSize);
    }

    public FrameBuffer(@NonNull RandomAccessFile inputFile, @NonNull RandomAccessFile outputFile) throws IOException {
        this(inputFile);
        setOutputFile(outputFile);
    }

    /**
     * The first read only checks that 44 bytes exist. The scan runs on a fresh 8192-byte buffer,
     * whose tail stays zero for short files. Each index points at the tag's last character, the
     * space or the final 'a'. From there, +1..+4 is the chunk size, +7 is the channel count,
     * +9..+12 is the sample rate and +19 is the bits per sample, following the standard fmt
     * layout. A later matching tag overwrites an earlier one until both tags have been seen.
     */
    private void initHeader() throws IOException {
        mHeader = new byte[HEADER_LENGTH];
        if (mInputFile.read(mHeader) < HEADER_LENGTH) {
            throw new IOException("Invalid header");
        }
        // Read header
        int fmtIdx = 0, dataIdx = 0;
        int fmtLen = 0, dataLen = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        // Rewinds, because the header check moved the file pointer 44 bytes forward.
        mInputFile.seek(0);
        mInputFile.read(buffer);
        int length = buffer.length;
        for (int i = 0; i < length; i++) {
            // Stops matching once both tags are found; the i + 3 bound keeps buffer[i + 3] inside
            // the array.
            if ((fmtIdx != 0 && dataIdx != 0) || i + 3 >= length) {
                continue;
            }
            // Search for "fmt " and "data" chunks
            if (buffer[i] == 'f' && buffer[i + 1] == 'm' && buffer[i + 2] == 't' && buffer[i + 3] == ' ') {
                fmtIdx = i + 3;
                if (fmtIdx + 4 < length) {
                    fmtLen = Utils.getInteger(buffer[fmtIdx + 1], buffer[fmtIdx + 2], buffer[fmtIdx + 3], buffer[fmtIdx + 4]);
                }
            } else if (buffer[i] == 'd' && buffer[i + 1] == 'a' && buffer[i + 2] == 't' && buffer[i + 3] == 'a') {
                dataIdx = i + 3;
                if (dataIdx + 4 < length) {
                    dataLen = Utils.getInteger(buffer[dataIdx + 1], buffer[dataIdx + 2], buffer[dataIdx + 3], buffer[dataIdx + 4]);
                }
            }
        }
        Log.d(TAG, "Reading input header: " +
                "fmt chunk offset (" + fmtIdx + "), " +
                "fmt chunk size (" + fmtLen + "), " +
                "data chunk offset (" + dataIdx + "), " +
                "data chunk size (" + dataLen + ")");
        // For example, a 1044-byte file that declares 1000 data bytes gets a 44-byte input header.
        mInHeaderLength = mInFileLength - dataLen;
        Log.d(TAG, "Input header length: " + mInHeaderLength);
        // Get number of channels, sample rate and bits per sample
        int numberOfChannels = buffer[fmtIdx + 7];
        int sampleRate = Utils.getInteger(buffer[fmtIdx + 9], buffer[fmtIdx + 10], buffer[fmtIdx + 11], buffer[fmtIdx + 12]);
        int bitsPerSample = buffer[fmtIdx + 19];
        setHeader(numberOfChannels, sampleRate, bitsPerSample);
    }

    /**
     * Reads the input data from its end toward its start, one block at a time, and reverses the
     * frames inside each block, so the output holds the input's frames in reverse order. Example:
     * a 20044-byte file with a 44-byte header and 8192-byte blocks runs 3 iterations. They read at
     * 11852 (8192 bytes), at 3660 (8192 bytes) and at 44 (the remaining 3616 bytes). The header is
     * written last, with the 20000 bytes counted.
     */
    public void reverseFrames() throws IOException {
        if (mOutputFile == null) {
            throw new IOException("Output file not set");
        }
        long time = System.currentTimeMillis();        // Record time
        int position, bytesRead = 0, bytesInBuffer;
        int index = 0;
        int iterationsCount = mInFileLength / mBufferSize + (mInFileLength % mBufferSize != 0 ? 1 : 0);
        byte[] buffer, tempBuffer;
        // Output data is written after the header space; setOutputFileLength fills the header at
        // the end.
        mOutputFile.seek(HEADER_LENGTH);
        // Reversing frames
        while (++index <= iterationsCount) {

            // While a full block still fits in the data that has not been read yet, it is taken
            // from the end; otherwise the last block starts at the header and holds what is left.
            if (mBufferSize + bytesRead < mInFileLength - mInHeaderLength){
                position = mInFileLength - mBufferSize * index;
            }
            else{
                position = mInHeaderLength;
            }
            Log.d("reverseFrames", String.format("bytesRead %d;, mBufferSize %d; mInFileLength %d, index %d; mInHeaderLength %d; position %d",
                    bytesRead, mBufferSize, mInFileLength, index, mInHeaderLength, position));
            if (position < 0) {
                Log.w("reverseFrames", String.format("position wrong! head offset not valid pos: %d", position));
            }
            position = Math.max(position, 0);
            mInputFile.seek(position);
            buffer = new byte[position > mInHeaderLength ? mBufferSize : mInFileLength - bytesRead - mInHeaderLength];
            mInputFile.read(buffer);
            bytesInBuffer = buffer.length;
            if (bytesInBuffer >= mFrameSize) {
                tempBuffer = new byte[bytesInBuffer];
                int frameEnd = bytesInBuffer;
                // frameEnd walks down through the block, and each frame ending at frameEnd goes to
                // the mirrored position. With an 8-byte block of 4-byte frames, bytes 4..7 go to
                // 0..3 and bytes 0..3 go to 4..7. Byte order inside a frame is kept.
                while (frameEnd >= mFrameSize) {
                    for (int i = 0; i < mFrameSize; i++){
                        tempBuffer[bytesInBuffer - frameEnd + i] = buffer[frameEnd - mFrameSize + i];
                    }
                    frameEnd -= mFrameSize;
                }
                mOutputFile.write(tempBuffer);
            }
            bytesRead += bytesInBuffer;
        }
        setOutputFileLength(bytesRead);
        Log.d(TAG, "Reversing " + mInFrameCount + " frames completed in " + (System.currentTimeMillis() - time) + " ms");
    }

    /**
     * startFrame and endFrame are used as byte offsets from the start of the input data, with both
     * ends included; 0 and 999 copy 1000 bytes. setOutputFileLength writes the header first and
     * leaves the output pointer at 44, so with an offset of 0 the data follows the header
     * directly. A positive offset seeks to 44 plus that offset. The loop stops when the range is
     * done or the input ends.
     */
    public void copyFrames(int startFrame, int endFrame, int outputFrameOffset) throws IOException {
        if (mOutputFile == null) {
            throw new IOException("Output file not set");
        }
        long time = System.currentTimeMillis();        // Record time
        int bytesLeft;
        int bytesRead;
        byte[] buffer = new byte[mBufferSize];
        mInputFile.seek(mInHeaderLength + startFrame);
        bytesLeft = (endFrame - startFrame) + 1;
        setOutputFileLength(bytesLeft + outputFrameOffset);
        if (outputFrameOffset > 0) {
            mOutputFile.seek(outputFrameOffset + HEADER_LENGTH);
        }
        // Writing frames
        while (bytesLeft > 0 && (bytesRead = mInputFile.read(buffer, 0, bytesLeft > mBufferSize ? mBufferSize : bytesLeft)) > 0) {
            mOutputFile.write(buffer, 0, bytesRead);
            bytesLeft -= bytesRead;
        }
        Log.d(TAG, "Copying " + mOutFrameCount + " frames out of " + mInFrameCount + " completed in " + (System.currentTimeMillis() - time) + " ms");
    }

    /**
     * Returns the data-relative byte offsets of the first and the last sample at or above
     * threshold, or null when none is found. Any bit depth other than 16 uses the byte branch,
     * which compares signed byte values. offsetEnd stays 0 when only one sample matches. For
     * example, 16-bit matches at samples 3 and 10 give {6, 21}, where the end is the second byte
     * of the last sample.
     */
    public int[] getFrameOffsets(int threshold) throws IOException {
        byte[] buffer = new byte[mBufferSize];
        mInputFile.seek(mInHeaderLength);
        // Find start and end positions (in bytes)
        int offsetStart = 0, offsetEnd = 0, bytesRead = 0, read;
        boolean startFound = false;
        if (getBitsPerSample() == 16) {
            while ((read = mInputFile.read(buffer)) > 0) {
                // Buffer length should always be even in that case (16-bit data)
                int bufferLength = read / 2;
                short curSample;
                for (int i = 0; i < bufferLength; i++) {
                    curSample = Utils.getShort(buffer[i * 2], buffer[i * 2 + 1]);
                    if (curSample >= threshold) {
                        if (!startFound) {
                            offsetStart = bytesRead + i * 2;
                            startFound = true;
                        } else {
                            offsetEnd = bytesRead + i * 2 + 1;
                        }
                    }
                }
                bytesRead += buffer.length;
            }
        } else {  // 8 bits per sample
            while ((read = mInputFile.read(buffer)) > 0) {
                int bufferLength = read;
                for (int i = 0; i < bufferLength; i++) {
                    if (buffer[i] >= threshold) {
                        if (!startFound) {
                            offsetStart = bytesRead + i;
                            startFound = true;
                        } else {
                            offsetEnd = bytesRead + i;
                        }
                    }
                }
                bytesRead += buffer.length;
            }
        }
        return startFound ? new int[]{offsetStart, offsetEnd} : null;
    }

    /**
     * Produces one truncated integer mean per block of samples inside [minThreshold,
     * maxThreshold]. Blocks with no sample in range are skipped, so the result can be shorter than
     * the block count. The array holds the block count rounded up: 20000 data bytes in 8192-byte
     * blocks allow 3 slots. The result is trimmed to the slots that were filled.
     */
    public short[] getMeanLevels(int minThreshold, int maxThreshold) throws IOException {
        byte[] buffer = new byte[mBufferSize];
        mInputFile.seek(mInHeaderLength);
        int length = mInFileLength - mInHeaderLength;
        short[] meanLevels = new short[length % mBufferSize == 0 ? length / mBufferSize : length / mBufferSize + 1];
        int i = 0, read;
        Log.d(TAG, "Min level: " + minThreshold + ", max level: " + maxThreshold );
        if (getBitsPerSample() == 16) {
            while ((read = mInputFile.read(buffer)) > 0) {
                int levelCount = 0, sumLevels = 0;
                short level;
                // Buffer length should always be even in that case (16-bit data)
                int bufferLength = read / 2;
                for (int j = 0; j < bufferLength; j++) {
                    level = Utils.getShort(buffer[j * 2], buffer[j * 2 + 1]);
                    if (level >= minThreshold && level <= maxThreshold) {
                        sumLevels += level;
                        levelCount++;
                    }
                }
                if (levelCount == 0) {
                    continue;
                }
                meanLevels[i] = (short)(sumLevels / levelCount);
                i++;
            }
        } else {  // 8 bits per sample
            while ((read = mInputFile.read(buffer)) > 0) {
                int levelCount = 0, sumLevels = 0;
                int bufferLength = read;
                for (int j = 0; j < bufferLength; j++) {
                    if (buffer[j] >= minThreshold && buffer[j] <= maxThreshold) {
                        sumLevels += buffer[j];
                        levelCount++;
                    }
                }
                if (levelCount == 0) {
                    continue;
                }
                meanLevels[i] = (short)(sumLevels / levelCount);
                i++;
            }
        }
        Log.d(TAG, "Mean levels " +i);
        short[] result = new short[i];
        for (int j = 0; j < i; j++) {
            result[j] = meanLevels[j];
        }
        return result;
    }

    /**
     * length is the data byte count. The RIFF size field gets length + 36, the bytes after its own
     * field, and the data size field gets length, both little-endian. For example, 20000 gives
     * 20036 and 20000. Writing the whole header at offset 0 leaves the output pointer at 44.
     */
    public void setOutputFileLength(int length) throws IOException {
        if (mOutputFile == null) {
            throw new IOException("Output file not set");
        }
        // Set file size (length + header size - 8)
        int totalLength = length + HEADER_LENGTH - 8;
        mHeader[4] = (byte)(totalLength & 0xff);
        mHeader[5] = (byte)((totalLength >> 8) & 0xff);
        mHeader[6] = (byte)((totalLength >> 16) & 0xff);
        mHeader[7] = (byte)((totalLength >> 24) & 0xff);
        // Set data chunk size (length)
        mHeader[40] = (byte)(length & 0xff);
        mHeader[41] = (byte)((length >> 8) & 0xff);
        mHeader[42] = (byte)((length >> 16) & 0xff);
        mHeader[43] = (byte)((length >> 24) & 0xff);
        mOutputFile.seek(0);
        mOutputFile.write(mHeader);
        mOutFileLength = length + HEADER_LENGTH;
        // For example, 20000 bytes of 4-byte frames count as 5000 output frames.
        mOutFrameCount = length / mFrameSize;
    }

    /**
     * Only resets the output counts; the header is written by setOutputFileLength.
     */
    public void setOutputFile(RandomAccessFile file) {
        mOutputFile = file;
        mOutFileLength = 0;
        mOutFrameCount = 0;
    }

    /**
     * Fills the fixed fields of a 44-byte PCM header. Bytes not set here, such as the size fields
     * and the high bytes of small values, keep what mHeader already holds; when initHeader calls
     * this on a fresh array, they are zero. For example, 44100 Hz, 16-bit stereo gives a byte rate
     * of 176400 and a block align of 4.
     */
    public void setHeader(int numberOfChannels, int sampleRate, int bitsPerSample) {
        int byteRate = sampleRate * bitsPerSample * numberOfChannels / 8;
        Log.d(TAG, "Writing output header: " +
                "number of channels (" + numberOfChannels + "), " +
                "sample rate (" + sampleRate + "), " +
                "bits per sample (" + bitsPerSample + "), " +
                "byte rate (" + byteRate + ")");
        // "RIFF" (id)
        mHeader[0] = 'R'; mHeader[1] = 'I'; mHeader[2] = 'F'; mHeader[3] = 'F';
        // "WAVE" (format)
        mHeader[8] = 'W'; mHeader[9] = 'A'; mHeader[10] = 'V'; mHeader[11] = 'E';
        // "fmt " (subchunk 1 id)
        mHeader[12] = 'f'; mHeader[13] = 'm'; mHeader[14] = 't'; mHeader[15] = ' ';
        // Subchunk 1 size (16 bytes by default)
        mHeader[16] = 16;
        // Audio format (1 is PCM for uncompressed data)
        mHeader[20] = 1;
        // Number of channels
        mHeader[22] = (byte)numberOfChannels;
        // Sample rate
        mHeader[24] = (byte)(sampleRate & 0xff);
        mHeader[25] = (byte)((sampleRate >> 8) & 0xff);
        mHeader[26] = (byte)((sampleRate >> 16) & 0xff);
        mHeader[27] = (byte)((sampleRate >> 24) & 0xff);
        // Byte rate
        mHeader[28] = (byte)(byteRate & 0xff);
        mHeader[29] = (byte)((byteRate >> 8) & 0xff);
        mHeader[30] = (byte)((byteRate >> 16) & 0xff);
        mHeader[31] = (byte)((byteRate >> 24) & 0xff);
        // Block align
        mHeader[32] = (byte)(numberOfChannels * bitsPerSample / 8);
        // Bits per sample
        mHeader[34] = (byte)bitsPerSample;
        // "data" (subchunk 2 id)
        mHeader[36] = 'd'; mHeader[37] = 'a'; mHeader[38] = 't'; mHeader[39] = 'a';
        Log.d(TAG, "Output header length: " + mHeader.length);
    }

    /**
     * Sets the block size used by all four reading methods. The constructor's whole-frame trimming
     * is not reapplied, so reverseFrames keeps frames intact only for a multiple of
     * getFrameSize().
     */
    public void setBufferSize(int size) {
        mBufferSize = size;
    }

    public int getBufferSize() {
        return mBufferSize;
    }

    public int getInputFileLength() {
        return mInFileLength;
    }

    public int getOutputFileLength() {
        return mOutFileLength;
    }

    public int getFrameSize() {
        return mFrameSize;
    }

    public int getInputFrameCount() {
        return mInFrameCount;
    }

    public int getOutputFrameCount() {
        return mOutFrameCount;
    }

    /**
     * Returns the output header size, 44, not the input's header length.
     */
    public int getHeaderLength() {
        return mHeader.length;
    }

    /**
     * Reads the value from a single signed byte of the header.
     */
    public int getNumberOfChannels() {
        return mHeader[22];
    }

    public int getBitsPerSample() {
        return mHeader[34];
    }

    public int getSampleRate() {
        return Utils.getInteger(mHeader[24], mHeader[25], mHeader[26], mHeader[27]);
    }

    public int getByteRate() {
        return Utils.getInteger(mHeader[28], mHeader[29], mHeader[30], mHeader[31]);
    }

}
