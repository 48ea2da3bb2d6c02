/*
 * An immutable lyrics record of four strings that passes between screens as a Parcel; locale and
 * category travel in the parcel even though only title and text have getters.
 */
package com.rennenix.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A song's lyrics with its locale and category ("folk" or "modern").
 */
public class LyricsText implements Parcelable {

    private final String mTitle;
    private final String mText;
    private final String mLocale;
    private final String mCategory;

    public LyricsText(String title, String text, String locale, String category) {
        mTitle = title;
        mText = text;
        mLocale = locale;
        mCategory = category;
    }

    protected LyricsText(Parcel in) {
        // Reads title, text, locale and category in that order, which must match writeToParcel or
        // the fields come back shifted.
        this(in.readString(), in.readString(), in.readString(), in.readString());
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mText);
        dest.writeString(mLocale);
        dest.writeString(mCategory);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LyricsText> CREATOR = new Creator<LyricsText>() {
        @Override
        public LyricsText createFromParcel(Parcel in) {
            return new LyricsText(in);
        }

        @Override
        public LyricsText[] newArray(int size) {
            return new LyricsText[size];
        }
    };
}
