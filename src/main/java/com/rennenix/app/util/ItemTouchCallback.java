/*
 * Sets up ItemTouchHelper for rows that are only swiped. It forwards three moments to the adapter:
 * a row being picked up, a row swiped away, and a row released when the interaction ends.
 */
package com.rennenix.app.util;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.rennenix.app.adapter.TouchAdapter;

/**
 * Hands the swipes and selections that ItemTouchHelper sees to a TouchAdapter.
 * Items are swiped either way; they are not dragged.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {

    private final TouchAdapter mAdapter;

    public ItemTouchCallback(TouchAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // No drag directions and a swipe toward either start or end, so the helper has no moves to
        // ask onMove about.
        return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // The helper also calls this with a null holder when it goes back to idle; only the start
        // of a swipe reaches the adapter.
        if (viewHolder != null && actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            mAdapter.onItemSelect(viewHolder);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The super call resets the row's view before the adapter learns that the interaction has
        // ended.
        super.clearView(recyclerView, viewHolder);
        mAdapter.onItemClear(viewHolder);
    }
}
