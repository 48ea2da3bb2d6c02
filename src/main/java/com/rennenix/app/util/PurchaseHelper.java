/*
 * Works with a store reached through a content provider and a purchase screen. onSetup and
 * queryInventory query the store at once and post the result to the main thread. Whatever listener
 * is set when the post runs is the one that hears it, while handleResult calls the listener
 * directly. Content urls and folder ids are derived from product ids, and getPurchaseId reverses
 * getPurchaseContent.
 */
package com.rennenix.app.util;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.rennenix.app.model.ContentPurchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The song packs on sale in the store. The store tells which products are owned through its
 * content provider; a purchase goes through the store's screen, whose answer comes back to the
 * activity's onActivityResult with request 400 and is handed to handleResult. The listener hears
 * of everything on the main thread, after the call that asked.
 */
public class PurchaseHelper {

    /**
     * Settings: the products on sale, and where the store is.
     */
    private static final String[] PRODUCT_IDS = {"songs_pack_1"};
    private static final Uri STORE_URI = Uri.parse("content://billing.store/purchases");
    private static final String ACTION_PURCHASE = "billing.store.action.PURCHASE";
    private static final String EXTRA_PRODUCT_ID = "product_id";
    private static final String EXTRA_PURCHASED = "purchased";

    /**
     * The prefix shared by every purchase's content url: storage address, bucket and purchases
     * folder.
     */
    private static final String CONTENT_URL = NetworkHelper.STORAGE_URL + NetworkHelper.BUCKET
            + "/" + Utils.PURCHASES_DIRECTORY + "/";
    private static final String CONTENT_FILE = "/" + Utils.ASSET_SONGS;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnPurchaseListener mListener;

    public PurchaseHelper(Context context) {
        mContext = context;
    }

    public void setOnPurchaseListener(OnPurchaseListener listener) {
        mListener = listener;
    }

    public void onSetup() {
        ContentProviderClient client = mContext.getContentResolver()
                .acquireContentProviderClient(STORE_URI);
        // Checks only that the provider exists, and releases the client at once.
        final boolean available = client != null;
        if (available) client.release();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // onDispose may have cleared the listener before this runs, and the result is then
                // dropped.
                if (mListener == null) return;
                if (available) mListener.onSetupFinished();
                else mListener.onSetupError();
            }
        });
    }

    public void onDispose() {
        mListener = null;
    }

    public void queryInventory() {
        String[] placeholders = new String[PRODUCT_IDS.length];
        // Builds one "?" per product, so one id gives "product IN (?)" and three give "product IN
        // (?, ?, ?)"; the ids are bound as arguments.
        Arrays.fill(placeholders, "?");
        Cursor cursor = mContext.getContentResolver().query(STORE_URI,
                new String[]{"product", "purchased"},
                "product IN (" + TextUtils.join(", ", placeholders) + ")", PRODUCT_IDS, null);
        // A null cursor yields a null list, unlike the empty list that a store with no matching
        // rows gives; the listener receives either one as is.
        final List<ContentPurchase> purchases = cursor != null ? new ArrayList<ContentPurchase>() : null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ContentPurchase purchase = new ContentPurchase(cursor.getString(0),
                        getPurchaseContent(cursor.getString(0)));
                // A non-zero purchased column marks the product as bought.
                purchase.setPurchased(cursor.getInt(1) != 0);
                purchases.add(purchase);
            }
            cursor.close();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onQueryPurchases(purchases);
            }
        });
    }

    /**
     * The context must be an Activity, since the store's answer comes back to that activity's
     * onActivityResult.
     */
    public void launchPurchase(String id) {
        ((Activity) mContext).startActivityForResult(new Intent(ACTION_PURCHASE)
                .putExtra(EXTRA_PRODUCT_ID, id), Utils.REQUEST_PURCHASE_CONTENT);
    }

    public void handleResult(int resultCode, Intent data) {
        String id = data != null ? data.getStringExtra(EXTRA_PRODUCT_ID) : null;
        // Without data or a product id no purchase is built, and failure is reported with null.
        ContentPurchase purchase = id != null ? new ContentPurchase(id, getPurchaseContent(id)) : null;
        if (mListener == null) return;
        // Success needs RESULT_OK, a known product id and the purchased extra set to true; any
        // other combination is a failure.
        if (resultCode == Activity.RESULT_OK && purchase != null
                && data.getBooleanExtra(EXTRA_PURCHASED, false)) {
            purchase.setPurchased(true);
            mListener.onPurchaseSuccessful(purchase);
        } else {
            mListener.onPurchaseFailed(purchase);
        }
    }

    /**
     * The folder under "downloads" for a purchase's files.
     */
    public static String getDirectory(ContentPurchase purchase) {
        // A purchase with no id gets it back from its content url, so both kinds of purchase land
        // in the same folder; a url of another form gives a null id.
        String id = purchase.getId() != null ? purchase.getId() : getPurchaseId(purchase.getContent());
        return Utils.getPath(Utils.PURCHASES_DIRECTORY, id);
    }

    /**
     * The url of the purchase's song list on the storage.
     */
    public static String getPurchaseContent(String id) {
        // For "songs_pack_1" this is CONTENT_URL + "songs_pack_1" + "/" + Utils.ASSET_SONGS.
        return CONTENT_URL + id + CONTENT_FILE;
    }

    public static String getPurchaseId(String url) {
        // Strips CONTENT_URL and CONTENT_FILE off again, so getPurchaseId(getPurchaseContent(id))
        // returns id; a null url or any other url gives null.
        return url != null && url.startsWith(CONTENT_URL) && url.endsWith(CONTENT_FILE)
                ? url.substring(CONTENT_URL.length(), url.length() - CONTENT_FILE.length()) : null;
    }

    public interface OnPurchaseListener {
        void onSetupFinished();

        void onSetupError();

        void onQueryPurchases(List<ContentPurchase> purchases);

        void onPurchaseSuccessful(ContentPurchase purchase);

        void onPurchaseFailed(ContentPurchase purchase);
    }
}
