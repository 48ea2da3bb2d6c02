package com.rennenix.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * The keys that the server issues to this installation; stored with Gson in the preferences.
 */
public class ContentKeys {

    @SerializedName("credentials")
    private String mCredentials;

    public ContentKeys(String credentials) {
        mCredentials = credentials;
    }

    public String getCredentials() {
        return mCredentials;
    }
}
