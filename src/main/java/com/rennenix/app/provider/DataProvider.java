/*
 * Exposes an SQLite database of three tables (songs, records, lyrics) through content URIs. A
 * static UriMatcher maps each URI to a code for a whole table or for one row addressed by a
 * numeric ID, and getTable turns that code into a table name. The nested helper creates the schema
 * and, on a version change, drops and recreates every table. Each query, insert, update and delete
 * first fetches the writable database from the helper, so the file is first opened by the first
 * such call, not in onCreate.
 */
package com.rennenix.app.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class DataProvider extends ContentProvider {
    public static final String TABLE_SONGS = "Songs";
    public static final String TABLE_RECORDS = "Records";
    public static final String TABLE_LYRICS = "Lyrics";

    /**
     * Primary key of every table and the value that item URIs such as songs/7 address; Android
     * cursor adapters expect a column with this name.
     */
    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_TITLE = "title"; // Song, Records, Lyrics

    public static final String COLUMN_ARTIST = "artist"; // Song

    public static final String COLUMN_FILE = "file"; // Song, Records
    public static final String COLUMN_URL = "url"; // Song
    public static final String COLUMN_PURCHASE = "purchase"; // Song

    public static final String COLUMN_TEXT = "text"; // Lyrics
    public static final String COLUMN_LOCALE = "locale"; // Lyrics
    public static final String COLUMN_CATEGORY = "category"; // Lyrics

    /**
     * Applied by query only to whole-table URIs given no sort order; since AUTOINCREMENT IDs only
     * grow, this returns rows in insertion order.
     */
    public static final String ORDER_DEFAULT = COLUMN_ID + " ASC";

    private static final String TAG = "DataProvider";
    /**
     * Host part of every URI this provider answers; the matcher and the three public CONTENT_URI
     * values are all built from it.
     */
    private static final String AUTHORITY = "com.rennenix.app.provider.DataProvider";

    private static final String PATH_SONGS = "songs";
    private static final int MATCH_SONGS = 1;

    /**
     * The # wildcard matches one segment of digits, so songs/7 gives MATCH_SONG_ID while songs/abc
     * matches nothing and is rejected.
     */
    private static final String PATH_SONG_ID = "songs/#";
    private static final int MATCH_SONG_ID = 2;

    private static final String PATH_RECORDS = "records";
    private static final int MATCH_RECORDS = 3;

    private static final String PATH_RECORD_ID = "records/#";
    private static final int MATCH_RECORD_ID = 4;

    private static final String PATH_LYRICS = "lyrics";
    private static final int MATCH_LYRICS = 5;

    private static final String PATH_LYRICS_ID = "lyrics/#";
    private static final int MATCH_LYRICS_ID = 6;

    public static final Uri CONTENT_URI_SONGS = Uri.parse("content://" + AUTHORITY + "/" + PATH_SONGS);
    public static final Uri CONTENT_URI_RECORDS = Uri.parse("content://" + AUTHORITY + "/" + PATH_RECORDS);
    public static final Uri CONTENT_URI_LYRICS = Uri.parse("content://" + AUTHORITY + "/" + PATH_LYRICS);

    /**
     * NO_MATCH is what match returns for any URI not registered below, and the default branch of
     * each switch handles it.
     */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(AUTHORITY, PATH_SONGS, MATCH_SONGS);
        sMatcher.addURI(AUTHORITY, PATH_SONG_ID, MATCH_SONG_ID);
        sMatcher.addURI(AUTHORITY, PATH_RECORDS, MATCH_RECORDS);
        sMatcher.addURI(AUTHORITY, PATH_RECORD_ID, MATCH_RECORD_ID);
        sMatcher.addURI(AUTHORITY, PATH_LYRICS, MATCH_LYRICS);
        sMatcher.addURI(AUTHORITY, PATH_LYRICS_ID, MATCH_LYRICS_ID);
    }

    private DatabaseHelper mHelper;
    /**
     * Reassigned at the start of each operation; after the first open the helper hands back the
     * same open database.
     */
    private SQLiteDatabase mDatabase;
    private ContentResolver mResolver;

    /**
     * SQLiteOpenHelper calls onCreate when the database file is new and onUpgrade when the stored
     * version is lower than DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "APOJ.db";
        /**
         * Raising this number makes the next open run onUpgrade, which wipes all stored rows.
         */
        private static final int DATABASE_VERSION = 2;

        private static final String CREATE_TABLE_SONGS = "CREATE TABLE " + TABLE_SONGS + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_TITLE + " TEXT, " +
                COLUMN_ARTIST + " TEXT, " +
                COLUMN_FILE + " TEXT, " +
                COLUMN_URL + " TEXT, " +
                COLUMN_PURCHASE + " TEXT);";

        private static final String CREATE_TABLE_RECORDS = "CREATE TABLE " + TABLE_RECORDS + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_TITLE + " TEXT, " +
                COLUMN_FILE + " TEXT);";

        private static final String CREATE_TABLE_LYRICS = "CREATE TABLE " + TABLE_LYRICS + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_TITLE + " TEXT, " +
                COLUMN_TEXT + " TEXT, " +
                COLUMN_LOCALE + " TEXT, " +
                COLUMN_CATEGORY + " TEXT);";

        /**
         * IF EXISTS lets onUpgrade run even if a table was never created under the old version.
         */
        private static final String DROP_TABLE_SONGS = "DROP TABLE IF EXISTS '" + TABLE_SONGS + "'";
        private static final String DROP_TABLE_RECORDS = "DROP TABLE IF EXISTS '" + TABLE_RECORDS + "'";
        private static final String DROP_TABLE_LYRICS = "DROP TABLE IF EXISTS '" + TABLE_LYRICS + "'";

        private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SONGS);
            db.execSQL(CREATE_TABLE_RECORDS);
            db.execSQL(CREATE_TABLE_LYRICS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ". All existing tables will be destroyed.");

            // All three are dropped before onCreate because the CREATE statements have no IF NOT
            // EXISTS and would fail on an existing table; an install at version 1 opened at
            // version 2 loses every song, record and lyric row.
            db.execSQL(DROP_TABLE_SONGS);
            db.execSQL(DROP_TABLE_RECORDS);
            db.execSQL(DROP_TABLE_LYRICS);

            onCreate(db);
        }
    }

    /**
     * Only builds the helper and keeps the resolver; returning true reports a successful load, and
     * no disk access happens until the first query or write.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();

        mResolver = context.getContentResolver();
        mHelper = new DatabaseHelper(context, DatabaseHelper.DATABASE_NAME, null, DatabaseHelper.DATABASE_VERSION);

        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        String type;

        switch (sMatcher.match(uri)) {
            case MATCH_SONG_ID:
                type = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + TABLE_SONGS.toLowerCase(Locale.US);
                break;
            case MATCH_SONGS:
                type = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TABLE_SONGS.toLowerCase(Locale.US);
                break;
            case MATCH_RECORD_ID:
                type = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + TABLE_RECORDS.toLowerCase(Locale.US);
                break;
            case MATCH_RECORDS:
                type = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TABLE_RECORDS.toLowerCase(Locale.US);
                break;
            case MATCH_LYRICS_ID:
                type = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + TABLE_LYRICS.toLowerCase(Locale.US);
                break;
            case MATCH_LYRICS:
                type = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TABLE_LYRICS.toLowerCase(Locale.US);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return type;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        mDatabase = mHelper.getWritableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        // Runs before the URI is checked; an unknown URI gets a null table here but then hits the
        // default branch and throws before any query runs.
        builder.setTables(getTable(uri));

        switch (sMatcher.match(uri)) {
            case MATCH_SONGS:
            case MATCH_RECORDS:
            case MATCH_LYRICS:
                // Set default sort order if none was set
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = ORDER_DEFAULT;
                break;
            case MATCH_SONG_ID:
            case MATCH_RECORD_ID:
            case MATCH_LYRICS_ID:
                // Limit query for one row only
                builder.appendWhere(COLUMN_ID + " = " + uri.getPathSegments().get(1));
                break;
            default:
                throw new SQLException("Unable to query " + uri);
        }

        // No grouping or having clause; the cursor is returned open and the caller is responsible
        // for closing it.
        Cursor cursor = builder.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor observes the requested URI so it is told to reload when notifyChange is
        // called for it.
        if (cursor != null)
            cursor.setNotificationUri(mResolver, uri);

        return cursor;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        long id;

        mDatabase = mHelper.getWritableDatabase();

        switch (sMatcher.match(uri)) {
            case MATCH_SONGS:
                // Insert values into the table and get the ID if successful
                id = mDatabase.insert(TABLE_SONGS, "nullcolumn", values);
                if (id != -1)
                    // Append an ID to the original URI
                    return ContentUris.withAppendedId(CONTENT_URI_SONGS, id);
                break;
            case MATCH_RECORDS:
                // Insert values into the table and get the ID if successful
                id = mDatabase.insert(TABLE_RECORDS, "nullcolumn", values);
                if (id != -1)
                    // Append an ID to the original URI
                    return ContentUris.withAppendedId(CONTENT_URI_RECORDS, id);
                break;
            case MATCH_LYRICS:
                // Insert values into the table and get the ID if successful
                id = mDatabase.insert(TABLE_LYRICS, "nullcolumn", values);
                if (id != -1)
                    // Append an ID to the original URI
                    return ContentUris.withAppendedId(CONTENT_URI_LYRICS, id);
                break;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int result;
        String id;

        mDatabase = mHelper.getWritableDatabase();

        switch (sMatcher.match(uri)) {
            case MATCH_SONGS:
            case MATCH_RECORDS:
            case MATCH_LYRICS:
                result = mDatabase.delete(getTable(uri), selection, selectionArgs);
                break;
            case MATCH_SONG_ID:
            case MATCH_RECORD_ID:
            case MATCH_LYRICS_ID:
                // Limit query for one row only
                id = uri.getPathSegments().get(1);
                // The caller's selection is wrapped in parentheses so its own OR terms stay inside
                // the ID limit: ID 7 with title = ? gives _id = 7 AND (title = ?), and
                // selectionArgs still fill only the caller's placeholders.
                selection = COLUMN_ID + " = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                result = mDatabase.delete(getTable(uri), selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return result;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result;
        String id;

        mDatabase = mHelper.getWritableDatabase();

        switch (sMatcher.match(uri)) {
            case MATCH_SONGS:
            case MATCH_RECORDS:
            case MATCH_LYRICS:
                result = mDatabase.update(getTable(uri), values, selection, selectionArgs);
                break;
            case MATCH_SONG_ID:
            case MATCH_RECORD_ID:
            case MATCH_LYRICS_ID:
                // Limit query for one row only
                id = uri.getPathSegments().get(1);
                selection = COLUMN_ID + " = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                result = mDatabase.update(getTable(uri), values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return result;
    }

    /**
     * Maps a table code and its item code to the same table name and returns null for an unmatched
     * URI; query calls it before validating, while delete and update call it only inside matched
     * cases.
     */
    private static String getTable(Uri uri) {
        String table;

        switch (sMatcher.match(uri)) {
            case MATCH_SONGS:
            case MATCH_SONG_ID:
                table = TABLE_SONGS;
                break;
            case MATCH_RECORDS:
            case MATCH_RECORD_ID:
                table = TABLE_RECORDS;
                break;
            case MATCH_LYRICS:
            case MATCH_LYRICS_ID:
                table = TABLE_LYRICS;
                break;
            default:
                table = null;
        }

        return table;
    }
}
