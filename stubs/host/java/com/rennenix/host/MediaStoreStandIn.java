/*
 * Builds an in-memory audio table from the WAV files in the public Music folder when the provider
 * is created, and answers every query from it.
 */
package com.rennenix.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Stand-in for the device's media library: MediaStore's audio table over the WAV files in the
 * external storage's Music folder, each named "Artist - Title.wav".
 */
public class MediaStoreStandIn extends ContentProvider {

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, " + MediaStore.Audio.Media.TITLE
                + " TEXT, " + MediaStore.Audio.Media.ARTIST + " TEXT, " + MediaStore.Audio.Media.DATA
                + " TEXT, " + MediaStore.Audio.Media.IS_MUSIC + " INTEGER)");
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                .listFiles((directory, name) -> name.endsWith(".wav"));
        for (File file : files != null ? files : new File[0]) {
            String[] name = file.getName().replaceFirst("\\.wav$", "").split(" - ", 2);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.ARTIST, name.length > 1 ? name[0] : null);
            values.put(MediaStore.Audio.Media.TITLE, name[name.length - 1]);
            values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            mDatabase.insert("audio", null, values);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Every URI reads the same audio table here, unlike MediaStore, which picks its table by
        // URI.
        return mDatabase.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
