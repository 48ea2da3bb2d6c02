/*
 * Robolectric tests of buying the song pack offered as a header in the songs list. Each test
 * builds its own Host around a store class: StoreStandIn, where an unpaid purchase is expected to
 * be refused, or PayingStore, which records a product as paid when asked to buy it. openSongs and
 * openPurchase walk to the offer and to the pack screen. The tests cover a refused purchase, a
 * paid one that adds the pack to the list, the missing-network error, and a retry after that
 * error.
 */
package com.rennenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.rennenix.app.activity.MainActivity;
import com.rennenix.app.activity.PurchaseActivity;
import com.rennenix.app.activity.SongsActivity;
import com.rennenix.app.util.Utils;
import com.rennenix.host.Host;
import com.rennenix.host.StoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * Buying the song pack that the songs list offers in its header.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * A store where paying works: what the user buys is paid and owned from then on.
     */
    public static class PayingStore extends StoreStandIn {
        /**
         * Product ids bought while this store exists; each store instance starts with none.
         */
        private final Set<String> mPaid = new HashSet<>();

        @Override
        protected boolean isPaid(String product) {
            // A product counts as paid only after answer has recorded its id.
            return mPaid.contains(product);
        }

        @Override
        public Instrumentation.ActivityResult answer(Intent request) {
            // The product id is recorded before the inherited answer is built, so isPaid is
            // already true for it from then on.
            mPaid.add(request.getStringExtra("product_id"));
            return super.answer(request);
        }
    }

    private Host host;
    private SongsActivity songs;

    private void openSongs(Class<? extends StoreStandIn> store) throws Exception {
        // The store class is chosen per test, so the Host is built here rather than in a setUp
        // method.
        host = new Host(store);
        Utils.setHelpWasShowed(host.app, true);
        MainActivity main = host.launch(new Intent(host.app, MainActivity.class));
        // Waiting until no service start is pending lets the start-up import finish before the
        // songs list is opened. The offer row then appears asynchronously.
        host.waitFor("the import", () -> shadowOf(host.app).peekNextStartedService() == null);
        host.press(main, R.string.button_play_alone);
        songs = host.follow();
        host.waitFor("the offer", () -> host.shows(songs, host.app.getString(R.string.title_purchase)));
    }

    private PurchaseActivity openPurchase(Class<? extends StoreStandIn> store) throws Exception {
        openSongs(store);
        host.press(songs, R.string.title_purchase);
        PurchaseActivity purchase = host.follow();
        host.waitFor("the pack's songs", () -> purchase.findViewById(R.id.track_list).isShown());
        // The pack screen must list exactly two songs.
        assertEquals(2, ((RecyclerView) purchase.findViewById(R.id.track_list)).getAdapter().getItemCount());
        return purchase;
    }

    private static String status(PurchaseActivity purchase) {
        return ((TextView) purchase.findViewById(R.id.status_label)).getText().toString();
    }

    @Test
    public void anUnpaidPurchaseIsRefused() throws Exception {
        PurchaseActivity purchase = openPurchase(StoreStandIn.class);
        host.press(purchase, R.string.button_purchase_songs);
        // answerPurchase delivers the store's answer. An unpaid answer must show the error status
        // and keep the screen open.
        host.answerPurchase(purchase);
        assertEquals(host.app.getString(R.string.label_purchase_error), status(purchase));
        assertFalse(purchase.isFinishing());
    }

    @Test
    public void aPaidPurchaseAddsTheSongs() throws Exception {
        PurchaseActivity purchase = openPurchase(PayingStore.class);
        host.press(purchase, R.string.button_purchase_songs);
        host.answerPurchase(purchase);
        // A paid purchase finishes the screen, and close returns to the songs list.
        assertTrue(purchase.isFinishing());
        host.close();
        RecyclerView list = songs.findViewById(R.id.track_list);
        // Four built-in songs and the pack's two, with no offer above them; the first of the pack
        // comes second, ready to download.
        host.waitFor("the pack in the list", () -> list.getAdapter().getItemCount() == 6);
        host.waitFor("the pack's first song", () -> host.shows(songs, "Track 1")
                && host.row(songs, "Track 1").findViewById(R.id.start_download).isShown());
        // Host.texts collects the list's texts; the offer title must no longer be among them.
        assertFalse(Host.texts(list).contains(host.app.getString(R.string.title_purchase)));
    }

    @Test
    public void aPurchaseNeedsTheNetwork() throws Exception {
        PurchaseActivity purchase = openPurchase(StoreStandIn.class);
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline. The purchase must stop at the connection error
        // without starting any activity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.press(purchase, R.string.button_purchase_songs);
        assertEquals(host.app.getString(R.string.label_connection_error), status(purchase));
        assertTrue(shadowOf(host.app).peekNextStartedActivity() == null);
    }

    @Test
    public void aFailedDownloadIsRetriedByTheNextPurchase() throws Exception {
        openSongs(StoreStandIn.class);
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline step.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.press(songs, R.string.title_purchase);
        PurchaseActivity failed = host.follow();
        // Offline, the error shows as soon as the pack screen opens.
        assertEquals(host.app.getString(R.string.label_connection_error), status(failed));

        // Back online, the screen turned; buy is pressed before the service connects again.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        PurchaseActivity purchase = host.recreate();
        // The handler is called directly with a null view, so it must not rely on its argument.
        purchase.onPurchaseSongsClicked(null);
        RecyclerView list = purchase.findViewById(R.id.track_list);
        host.waitFor("the pack's songs", () -> list.getAdapter().getItemCount() == 2);
    }
}
