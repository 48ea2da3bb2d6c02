package com.android.installreferrer.api;

/**
 * Stand-in for the Play install referrer library's details (see InstallReferrerClient); the
 * stand-in never has any, so this type only completes what the Branch SDK links against.
 */
public class ReferrerDetails {
    public String getInstallReferrer() {
        return null;
    }

    public long getReferrerClickTimestampSeconds() {
        return 0;
    }

    public long getInstallBeginTimestampSeconds() {
        return 0;
    }
}
