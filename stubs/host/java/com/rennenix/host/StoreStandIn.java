package com.rennenix.host;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the store's billing service, which is not rebuilt: its content provider lists the
 * products on sale and owns none of them, and its purchase screen answers unpaid to every
 * purchase.
 */
public class StoreStandIn extends ContentProvider {

    public static final String AUTHORITY = "billing.store";
    private static final String[] PRODUCTS = {"songs_pack_1"};

    /**
     * Whether the user paid for a product: never, here. The store's answers and its list of what
     * is owned both follow this.
     */
    protected boolean isPaid(String product) {
        return false;
    }

    /**
     * What the store's purchase screen answers to a purchase request.
     */
    public Instrumentation.ActivityResult answer(Intent request) {
        String product = request.getStringExtra("product_id");
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent()
                .putExtra("product_id", product).putExtra("purchased", isPaid(product)));
    }

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE purchases (product TEXT, purchased INTEGER)");
        for (String product : PRODUCTS) {
            ContentValues values = new ContentValues();
            values.put("product", product);
            mDatabase.insert("purchases", null, values);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        for (String product : PRODUCTS) {
            mDatabase.execSQL("UPDATE purchases SET purchased = ? WHERE product = ?",
                    new Object[]{isPaid(product) ? 1 : 0, product});
        }
        return mDatabase.query("purchases", projection, selection, selectionArgs, null, null, sortOrder);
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
