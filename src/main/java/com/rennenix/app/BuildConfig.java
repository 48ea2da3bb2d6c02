package com.rennenix.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.rennenix.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 33;
    public static final String VERSION_NAME = "1.0.1.33";
    // Fields from build type: release
    public static final long BUILD_TIME = 1504081328588L;
    public static final String VERSION = "1.0.1";
    public static final int BUILD_NUMBER = 33;
}
