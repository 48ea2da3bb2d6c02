/*
 * Loads the native WrapperLAME library in a static initializer, when the class is first
 * initialized. Declares three static native methods and int result constants; every call goes
 * straight to native code.
 */
package com.rennenix.app.util;

public class LameWrapper {
    // Constants
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR_LENGTH = -1;
    public static final int RESULT_ERROR_INFO = -2;

    static {
        System.loadLibrary("WrapperLAME");
    }

    // Native methods
    public static native void initEncoder(int numChannels, int sampleRate, int bitrate, int mode, int quality);
    public static native void destroyEncoder();
    public static native int encodeWave(String inputFilePath, String outputFilePath);

}
