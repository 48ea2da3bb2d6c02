/*
 * Callbacks that hand a view holder to the adapter for dismiss, move, drop, select and clear;
 * CursorAdapter maps each to a position.
 */
package com.rennenix.app.adapter;

import android.support.v7.widget.RecyclerView;

public interface TouchAdapter {

    void onItemDismiss(RecyclerView.ViewHolder viewHolder);
    void onItemMove(RecyclerView.ViewHolder sourceHolder, RecyclerView.ViewHolder targetHolder);
    void onItemDrop(RecyclerView.ViewHolder viewHolder);
    void onItemSelect(RecyclerView.ViewHolder viewHolder);
    void onItemClear(RecyclerView.ViewHolder viewHolder);

}
