/*
 * Describes one store product with a fixed id, a fixed content url and a mutable purchased flag.
 * The flag starts false and is set by whoever reads the store's answer, and all three values
 * travel through a Parcel.
 */
package com.rennenix.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product of the store: its id, the url of its song list, and whether the store says that it
 * is bought.
 */
public class ContentPurchase implements Parcelable {

    private final String mId;
    private final String mContent;
    private boolean mPurchased;

    public ContentPurchase(String id, String content) {
        mId = id;
        mContent = content;
    }

    protected ContentPurchase(Parcel in) {
        this(in.readString(), in.readString());
        // The flag is read last, after the two strings, matching writeToParcel, and any non-zero
        // int means purchased.
        mPurchased = in.readInt() != 0;
    }

    public String getId() {
        return mId;
    }

    public String getContent() {
        return mContent;
    }

    public boolean isPurchased() {
        return mPurchased;
    }

    public void setPurchased(boolean purchased) {
        mPurchased = purchased;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mContent);
        // The flag is stored as an int, 1 for purchased and 0 otherwise, and it must stay the last
        // value written.
        dest.writeInt(mPurchased ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContentPurchase> CREATOR = new Creator<ContentPurchase>() {
        @Override
        public ContentPurchase createFromParcel(Parcel in) {
            return new ContentPurchase(in);
        }

        @Override
        public ContentPurchase[] newArray(int size) {
            return new ContentPurchase[size];
        }
    };
}
