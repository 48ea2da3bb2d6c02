/*
 * Holds a JSON reply mapped by Gson through the SerializedName keys; with no setters, fields are
 * filled by reflection, and both strings may be null when absent.
 */
package com.rennenix.app.model.response;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class ContentKeysResponse {

    /**
     * Stays 0 when the key is missing, since the field has no initializer.
     */
    @SerializedName("responseCode")
    private int mResponseCode;

    @SerializedName("errorDescription")
    @Nullable
    private String mErrorDescription;

    @SerializedName("credentials")
    @Nullable
    private String mCredentials;

    public int getResponseCode() {
        return mResponseCode;
    }

    @Nullable
    public String getErrorDescription() {
        return mErrorDescription;
    }

    @Nullable
    public String getCredentials() {
        return mCredentials;
    }

}
