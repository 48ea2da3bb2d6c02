/*
 * Holds five strings for one track, and any of them may be null; the shorter constructors leave
 * the url and purchase null. Equality and hashing cover the same five fields, so tracks can serve
 * as set or map keys. The parcel form writes the fields in constructor order, which lets the
 * Parcel constructor rebuild a track with one chained call.
 */
package com.rennenix.app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * A song or a record: its title, artist, local file, remote url and the purchase it belongs to.
 * Two tracks with the same fields are equal.
 */
public class AudioTrack implements Parcelable {

    private final String mTitle;
    private final String mArtist;
    private final String mFile;
    private final String mUrl;
    private final String mPurchase;

    public AudioTrack(String title, String artist, String file) {
        this(title, artist, file, null);
    }

    public AudioTrack(String title, String artist, String file, String url) {
        this(title, artist, file, url, null);
    }

    public AudioTrack(String title, String artist, String file, String url, String purchase) {
        mTitle = title;
        mArtist = artist;
        mFile = file;
        mUrl = url;
        mPurchase = purchase;
    }

    protected AudioTrack(Parcel in) {
        // Each readString consumes the next field, so this order must match writeToParcel: title,
        // artist, file, url, purchase.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getFile() {
        return mFile;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getPurchase() {
        return mPurchase;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof AudioTrack)) return false;
        AudioTrack track = (AudioTrack) object;
        // TextUtils.equals treats two nulls as equal, so tracks with no url or purchase still
        // compare by their other fields.
        return TextUtils.equals(mTitle, track.mTitle) && TextUtils.equals(mArtist, track.mArtist)
                && TextUtils.equals(mFile, track.mFile) && TextUtils.equals(mUrl, track.mUrl)
                && TextUtils.equals(mPurchase, track.mPurchase);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, and Arrays.hashCode accepts null elements, so
        // equal tracks always get equal hashes.
        return Arrays.hashCode(new String[]{mTitle, mArtist, mFile, mUrl, mPurchase});
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mArtist);
        dest.writeString(mFile);
        dest.writeString(mUrl);
        dest.writeString(mPurchase);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds tracks from a Parcel through this field, so it must stay a public static
     * field named CREATOR.
     */
    public static final Creator<AudioTrack> CREATOR = new Creator<AudioTrack>() {
        @Override
        public AudioTrack createFromParcel(Parcel in) {
            return new AudioTrack(in);
        }

        @Override
        public AudioTrack[] newArray(int size) {
            return new AudioTrack[size];
        }
    };
}
