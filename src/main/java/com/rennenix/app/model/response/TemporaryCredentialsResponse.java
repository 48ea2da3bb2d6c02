/*
 * Gson-mapped reply describing where to upload a track: a bucket, two upload paths (one for MP3),
 * a track id and a credentials string. Missing keys leave the Java defaults of 0 or null, since no
 * field has an initializer.
 */
package com.rennenix.app.model.response;

import com.google.gson.annotations.SerializedName;

public class TemporaryCredentialsResponse {

    @SerializedName("responseCode")
    private int mResponseCode;

    @SerializedName("errorDescription")
    private String mErrorDescription;

    @SerializedName("uploadBucket")
    private String mUploadBucket;

    @SerializedName("uploadPath")
    private String mUploadPath;

    /**
     * A second target path kept next to uploadPath for an MP3 copy of the same track.
     */
    @SerializedName("uploadPathMp3")
    private String mUploadPathMp3;

    @SerializedName("trackId")
    private int mTrackId;

    /**
     * Kept as one string; this class does not parse its contents.
     */
    @SerializedName("awsCredentials")
    private String mAwsCredentials;

    public String getUploadPathMp3() {
        return mUploadPathMp3;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getUploadBucket() {
        return mUploadBucket;
    }

    public String getUploadPath() {
        return mUploadPath;
    }

    public int getTrackId() {
        return mTrackId;
    }

    public String getAwsCredentials() {
        return mAwsCredentials;
    }

}
