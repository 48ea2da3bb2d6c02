/*
 * Copies the upload target and credentials from one link reply into an immutable object. It later
 * supplies the bucket and Authorization value for an upload, and the track id for the report.
 */
package com.rennenix.app.model;

import com.rennenix.app.model.response.TemporaryCredentialsResponse;

/**
 * Where and with which credentials one result may be uploaded.
 */
public class TemporaryCredentials {

    private final String mUploadBucket;
    private final String mUploadPathMp3;
    private final int mTrackId;
    private final String mCredentials;

    public TemporaryCredentials(TemporaryCredentialsResponse response) {
        mUploadBucket = response.getUploadBucket();
        mUploadPathMp3 = response.getUploadPathMp3();
        mTrackId = response.getTrackId();
        mCredentials = response.getAwsCredentials();
    }

    public String getUploadBucket() {
        return mUploadBucket;
    }

    public String getUploadPathMp3() {
        return mUploadPathMp3;
    }

    public int getTrackId() {
        return mTrackId;
    }

    public String getCredentials() {
        return mCredentials;
    }
}
