/*
 * Gson-mapped reply with a status code, an error text and a download address; values are read
 * through getters and stay 0 or null for missing keys.
 */
package com.rennenix.app.model.response;

import com.google.gson.annotations.SerializedName;

public class ReportLinkResponse {

    @SerializedName("responseCode")
    private int mResponseCode;

    @SerializedName("errorDescription")
    private String mErrorDescription;

    @SerializedName("downloadUrl")
    private String mDownloadUrl;

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getErrorDescription() {
        return mErrorDescription;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

}
