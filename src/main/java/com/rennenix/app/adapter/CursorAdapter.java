/*
 * Binds rows of one shared Cursor to RecyclerView holders and relays item gestures to a single
 * listener as adapter positions. Each bind moves the cursor to the row before the holder binds, so
 * any read of mCursor depends on that move coming first. The TouchAdapter callbacks turn a holder
 * into its adapter position and notify the listener; dismiss and move also post the matching
 * change notification. The cursor itself is never modified, and subclasses supply
 * onCreateViewHolder and usually override onBindViewHolder to read columns.
 */
package com.rennenix.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class CursorAdapter<V extends CursorAdapter.ItemViewHolder> extends RecyclerView.Adapter<V> implements TouchAdapter {

    public static final int TYPE_ITEM = 0;

    protected final Context mContext;
    protected final int mLayout;
    protected final LayoutInflater mInflater;
    /**
     * May be null; every read here checks it, and getItemCount then reports zero.
     */
    protected Cursor mCursor;

    protected OnItemTouchListener mListener;

    public CursorAdapter(@NonNull Context context, int layout, Cursor cursor) {
        mContext = context;
        mLayout = layout;
        mCursor = cursor;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(V holder, int position) {
        if(mCursor != null) {
            mCursor.moveToPosition(position);
        }
        holder.onBindItem(position);
        holder.onSetListener(mListener);
    }

    @Override
    public void onItemDismiss(RecyclerView.ViewHolder viewHolder) {
        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) if the holder has left the
        // adapter, and that value is passed on as is.
        int position = viewHolder.getAdapterPosition();
        if(mListener != null) {
            mListener.onItemDismiss(position);
        }
        // Only the view is told the row left; the cursor still holds it, so getItemCount stays the
        // same until setCursor supplies new data.
        notifyItemRemoved(position);
    }

    @Override
    public void onItemMove(RecyclerView.ViewHolder sourceHolder, RecyclerView.ViewHolder targetHolder) {
        int fromPosition = sourceHolder.getAdapterPosition();
        int toPosition = targetHolder.getAdapterPosition();
        if(mListener != null) {
            mListener.onItemMove(fromPosition, toPosition);
        }
        // The cursor order does not change, so a later rebind reads rows at their cursor positions
        // until a new cursor is set.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDrop(RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();
        if(mListener != null) {
            mListener.onItemDrop(position);
        }
    }

    @Override
    public void onItemSelect(RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();
        if(mListener != null) {
            mListener.onItemSelect(position);
        }
    }

    @Override
    public void onItemClear(RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();
        if(mListener != null) {
            mListener.onItemClear(position);
        }
    }

    @Override
    public int getItemCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    @Nullable
    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * The previous cursor is only dropped, not closed; notifyDataSetChanged rebinds every visible
     * row against the new one.
     */
    public void setCursor(Cursor cursor) {
        mCursor = cursor;
        notifyDataSetChanged();
    }

    public void setOnItemTouchListener(OnItemTouchListener listener) {
        mListener = listener;
    }

    public interface OnItemTouchListener {
        void onItemClick(int position);
        void onItemDismiss(int position);
        void onItemMove(int fromPosition, int toPosition);
        void onItemDrop(int position);
        void onItemSelect(int position);
        void onItemClear(int position);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected OnItemTouchListener mListener;

        protected View mView;
        /**
         * Set only at bind time. Moves that don't trigger a rebind leave it stale, so onClick
         * reports the current adapter position instead.
         */
        protected int mPosition;

        public ItemViewHolder(View view) {
            super(view);
            mView = view;
            view.setOnClickListener(this);
        }

        @CallSuper
        public void onBindItem(int position) {
            mPosition = position;
        }

        public void onSetListener(OnItemTouchListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View view) {
            if(mListener != null) {
                mListener.onItemClick(getAdapterPosition());
            }
        }

    }

    public abstract V onCreateViewHolder(ViewGroup parent, int viewType);

}
