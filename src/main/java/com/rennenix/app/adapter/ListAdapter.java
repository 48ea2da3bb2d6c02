/*
 * Binds an in-memory list of items to RecyclerView holders and reports clicks as the clicked item
 * rather than its position. The adapter keeps its own list, filled at construction and replaced by
 * setItems, so later changes to the caller's list are not seen until setItems runs again. Each
 * bind hands the holder its item and the current listener, and the holder stores the item so a
 * click returns exactly what was bound.
 */
package com.rennenix.app.adapter;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class ListAdapter<T, V extends ListAdapter.ItemViewHolder<T>> extends RecyclerView.Adapter<V> {

    public static final int TYPE_ITEM = 0;

    protected final Context mContext;
    protected final int mLayout;
    protected final LayoutInflater mInflater;
    /**
     * Holds copies of the references passed in; never null, and empty when null is supplied.
     */
    protected final List<T> mItems = new ArrayList<T>();

    private OnItemClickListener<T> mListener;

    public ListAdapter(@NonNull Context context, int layout, List<T> items) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mLayout = layout;
        if(items != null) {
            mItems.addAll(items);
        }
    }

    @Override
    public void onBindViewHolder(V holder, int position) {
        holder.onBindItem(mContext, mItems.get(position));
        holder.onSetListener(mListener);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    @Nullable
    public T getItem(int position) {
        // Out-of-range positions, including RecyclerView.NO_POSITION (-1), give null instead of
        // throwing.
        return (position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
    }

    public void setItems(List<T> items) {
        mItems.clear();
        if(items != null) {
            mItems.addAll(items);
        }
        // Refreshes every row, since no per-item change is worked out.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        mListener = listener;
    }

    public interface OnItemClickListener<T> {
        void onItemClick(T item);
    }

    public static class ItemViewHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected OnItemClickListener<T> mListener;
        protected T mItem;

        protected View mView;

        public ItemViewHolder(View view) {
            super(view);
            mView = view;
            view.setOnClickListener(this);
        }

        @CallSuper
        public void onBindItem(Context context, T item) {
            mItem = item;
        }

        public void onSetListener(OnItemClickListener<T> listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View view) {
            if(mListener != null) {
                // mItem is whatever the last bind set, or null if this holder was never bound.
                mListener.onItemClick(mItem);
            }
        }

    }

    public abstract V onCreateViewHolder(ViewGroup parent, int viewType);

}
