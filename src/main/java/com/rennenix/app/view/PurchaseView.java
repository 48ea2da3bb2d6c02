package com.rennenix.app.view;

import android.view.View;

import java.util.List;

/**
 * Interface for purchase songs actions
 */
public interface PurchaseView<T, V> {

    /**
     * Handle when user finishes the purchasing process
     */
    void onFinishPurchase();

    /**
     * Handle when user clicks on purchase songs button
     */
    void onPurchaseSongsClicked(View view);

    /**
     * Get the active purchase
     * @return Purchase
     */
    V getPurchase();

    /**
     * Set the text for title
     * @param title Title text
     */
    void setTitleText(String title);

    /**
     * Set the text for description
     * @param description Description text
     */
    void setDescriptionText(String description);

    /**
     * Set the text for purchasing status
     * @param status Purchasing status text
     */
    void setStatusText(String status);

    /**
     * Set list of upgradable audio tracks
     * @param tracks Upgradable audio tracks list
     */
    void setTrackList(List<T> tracks);
}
